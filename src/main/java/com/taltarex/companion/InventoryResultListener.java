/*
 * Applies loaded store inventory to the Purchase screen for the given SKU list. Each code that is
 * known in plansByCode and has store details gets its price saved into planCode and the database.
 * Owned codes are also marked AVAILABLE with their order id, and the list adapter is then
 * refreshed.
 */
package com.taltarex.companion;

import java.util.List;

import com.taltarex.companion.newbilling.BillingResult;
import com.taltarex.companion.newbilling.Inventory;
import com.taltarex.companion.newbilling.InventoryListener;
import com.taltarex.util.RemoteLogger;

class InventoryResultListener implements InventoryListener {

	final Purchase purchase;
	final List mySkuList;

	InventoryResultListener(Purchase purchase2, List skuList) {
		this.purchase = purchase2;
		this.mySkuList = skuList;
	}

	@Override
	public void onInventoryLoaded(BillingResult result, Inventory inv) {
		// Hidden first, so the indicator goes away even when inventory is null or the query
		// failed.
		this.purchase.hideProgress();
		if (inv == null) {
			return;
		}

		if (result.isSuccess()) {
			this.purchase.useInAppBilling = true;
			RunDatabase db = new RunDatabase(this.purchase);
			for (String code : (List<String>) this.mySkuList) {
				RemoteLogger.log("PURCHASE", "Checking : " + code);
				PlanPurchase2 planPurchase = (PlanPurchase2) this.purchase.plansByCode.get(code);
				if (planPurchase != null && inv.getSkuDetails(code) != null) {
					planPurchase.planCode = inv.getSkuDetails(code).getPrice();
					db.updatePrice(code,
							planPurchase.planCode);
					// Codes not owned are left unchanged in the database, so a purchase recorded
					// earlier is not reverted by this loop.
					if (inv.hasPurchase(code)) {
						RemoteLogger.log("PURCHASE", "Checking : " + code + " = purchased");
						db.updatePurchase(code,
								PlanPurchaseState.AVAILABLE, 1, inv.getPurchase(code).getOrderId());
					}
					else {
						RemoteLogger.log("PURCHASE", "Checking : " + code + " = not purchased");
						RemoteLogger.log("PURCHASE", "Not updating : " + code);
					}

					
				}

			}
			if (this.purchase.adapter != null) {
				this.purchase.adapter.notifyDataSetChanged();
			}
		}

	}

}
