/*
 * Starts a purchase of the PlanPurchase2 kept in the clicked button's tag; an
 * IllegalStateException from startPurchase is swallowed.
 */
package com.taltarex.companion;

import android.view.View;

final class BuyButtonListener implements View.OnClickListener {
	final PurchaseListAdapter adapter;

	BuyButtonListener(PurchaseListAdapter purchaseListAdapter) {
		this.adapter = purchaseListAdapter;
	}

	public void onClick(View v) {

		try {
			this.adapter.purchase.startPurchase((PlanPurchase2) v.getTag());
		} catch (IllegalStateException e) {
		}
	}
}
