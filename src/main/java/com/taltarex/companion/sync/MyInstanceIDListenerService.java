/*
 * Re-registers the device with the sync server whenever Firebase issues a new token.
 */
package com.taltarex.companion.sync;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {
	@Override
	public void onTokenRefresh() {
		DeviceRegistrar.refreshToken(this);
	}
}
