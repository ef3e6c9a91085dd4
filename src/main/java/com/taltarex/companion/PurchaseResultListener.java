/*
 * Ends a purchase flow. The progress dialog is dismissed in every case; a successful result
 * records the SKU as AVAILABLE with its order id in the database, and a failure is only logged
 * with the billing message.
 */
package com.taltarex.companion;

import android.app.ProgressDialog;

import com.taltarex.companion.newbilling.BillingResult;
import com.taltarex.companion.newbilling.PurchaseListener;
import com.taltarex.util.RemoteLogger;

final class PurchaseResultListener implements PurchaseListener {
	final Purchase purchase;
	final ProgressDialog progressDialog;
	final RunDatabase database;

	PurchaseResultListener(Purchase purchase2, ProgressDialog progressDialog,
			RunDatabase database) {
		this.purchase = purchase2;
		this.progressDialog = progressDialog;
		this.database = database;
	}

	@Override
	public void onPurchaseFinished(BillingResult result,
			com.taltarex.companion.newbilling.Purchase info) {
		progressDialog.dismiss();

		if (result.isSuccess()) {
			RemoteLogger.log("PURCHASE", "Purchase successful");
			database.updatePurchase(info.getSku(),
					PlanPurchaseState.AVAILABLE, 1, info.getOrderId());
		}
		else {
			RemoteLogger.log("PURCHASE",
					"Purchase was unsuccessful: " + result.getMessage());
		}

	}
}
