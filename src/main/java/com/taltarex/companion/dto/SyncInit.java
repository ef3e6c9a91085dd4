/*
 * Holds a DeviceInfo plus separate privacy modes for plans and maps; each is set through its own
 * setter and nothing in the class reads them back.
 */
package com.taltarex.companion.dto;

import com.taltarex.companion.PrivacyMode;
import com.taltarex.companion.server.DeviceInfo;

public class SyncInit {

	private DeviceInfo devInfo;
	private PrivacyMode planPrivacy;
	private PrivacyMode mapPrivacy;
	
	public void setPlanPrivacy(PrivacyMode privacy) {
		planPrivacy = privacy;
	}
	
	public void setMapPrivacy(PrivacyMode privacy) {
		mapPrivacy = privacy;
	}
	
	public void setDeviceInfo(DeviceInfo info) {
		 devInfo = info;
	}

}
