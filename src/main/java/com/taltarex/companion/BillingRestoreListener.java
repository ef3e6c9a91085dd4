/*
 * Handles the result of billing setup for the Purchase screen. On success it finishes setup and
 * queries inventory there; on failure, or if either step throws IllegalStateException, it hides
 * the progress indicator.
 */
package com.taltarex.companion;

import com.taltarex.companion.newbilling.BillingResult;
import com.taltarex.companion.newbilling.ResultListener;

final class BillingRestoreListener implements ResultListener {
	final Purchase purchase;

	BillingRestoreListener(Purchase purchase2) {
		this.purchase = purchase2;
	}

	@Override
	public void onResult(BillingResult result) {
		if (result.isSuccess()) {

			try {
				// With no marketBilling the method returns early and leaves the progress indicator
				// showing.
				if (this.purchase.marketBilling == null) {
					return;
				}
				this.purchase.onSetupFinished();
				this.purchase.queryInventory();
			} catch (IllegalStateException e) {
				this.purchase.hideProgress();
			}
		} else {
			this.purchase.hideProgress();
		}
	}
}
