/*
 * Handles the result of billing setup while holding the screen's lock. On failure it calls
 * restorePurchases and disposes of the billing object. On success it starts an inventory query
 * whose listener records the purchases and releases billing.
 */
package com.taltarex.companion;

import com.taltarex.companion.newbilling.BillingResult;
import com.taltarex.companion.newbilling.ResultListener;
import com.taltarex.util.RemoteLogger;

class BillingSetupListener implements ResultListener {
	final OpenScreen screen;

	BillingSetupListener(OpenScreen screen) {
		this.screen = screen;
	}

	@Override
	public void onResult(BillingResult result) {
		RemoteLogger.log("BILLING", "Set up billing: " + result.isSuccess());
		synchronized(screen) {
			// Billing has already been released, so a late result is ignored.
			if (screen.billing == null) {
				return;
			}
			
			boolean queryInventory=false;
			if (result.isFailure()) {
				try {
					screen.restorePurchases();
					try {
						screen.billing.dispose();
					} catch (Exception ex) {
					}
					screen.billing = null;
				} catch (Exception ex) {
				}
			}
			else {
				queryInventory=true;
			}

		
			if (queryInventory) {
				RemoteLogger.log("BILLING", "Querying inventory");
				try {
					screen.billing.queryInventoryAsync(new BillingInventoryListener(this));
				} catch (Exception ex) {
				}
			}
		}

	}
}
