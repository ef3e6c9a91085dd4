/*
 * Receives the outcome of an inventory query and records whether each package in
 * UpgradeCodes.upgradePackages is owned, storing the purchase token for owned ones. It reaches the
 * screen through the setup listener that created it. Afterwards it disposes of the screen's
 * billing object, if one is still set, whether or not the query succeeded.
 */
package com.taltarex.companion;

import com.taltarex.companion.newbilling.BillingResult;
import com.taltarex.companion.newbilling.Inventory;
import com.taltarex.companion.newbilling.InventoryListener;
import com.taltarex.util.RemoteLogger;

class BillingInventoryListener implements InventoryListener {
	final BillingSetupListener setupListener;

	BillingInventoryListener(BillingSetupListener setupListener) {
		this.setupListener = setupListener;
	}

	@Override
	public void onInventoryLoaded(BillingResult result, Inventory inv) {
		RemoteLogger.log("BILLING", "Queried inventory: " + result.isSuccess());
		if (result.isSuccess() && inv != null) {
			RunDatabase runDb = new RunDatabase(setupListener.screen.getApplicationContext());
			//Check if all those in the list are available or not...
			for(String sku:UpgradeCodes.upgradePackages) {
				RemoteLogger.log("PURCHASE", "Checking : " + sku);
				if (inv.hasPurchase(sku)) {
					RemoteLogger.log("PURCHASE", "Checking : " + sku + " = purchased");
					runDb.updatePurchase(sku, PlanPurchaseState.AVAILABLE, 1, inv.getPurchase(sku).getToken());
				}
				else {
					RemoteLogger.log("PURCHASE", "Checking : " + sku + " = not purchased");
					// Unowned packages are stored with an empty token.
					runDb.updatePurchase(sku, PlanPurchaseState.PURCHASE_REQURED, 1, "");	
				}
			}
		}

		// This runs even after a failed query, so billing is released after each query. It locks
		// the same screen object the setup listener locks.
		synchronized(setupListener.screen) {
			if (setupListener.screen.billing != null) {
				setupListener.screen.billing.dispose();
				setupListener.screen.billing = null;
			}
		}
	}
}
