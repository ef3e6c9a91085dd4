/*
 * Holds a purchase-state result so that the owner's handlePurchaseState can be called later, on
 * whichever thread runs this.
 */
package com.taltarex.companion.billing;

import com.taltarex.companion.billing.Consts.PurchaseState;

class PurchaseStateRunnable implements Runnable {
  final String signedData, signature;
  final PurchaseState state;
  final int responseCode;
  final long requestId;
  final BillingResponseHandler owner;

  PurchaseStateRunnable(BillingResponseHandler owner, PurchaseState state, String signedData, int responseCode,
                        long requestId, String signature) {
    this.owner = owner;
    this.state = state;
    this.signedData = signedData;
    this.responseCode = responseCode;
    this.requestId = requestId;
    this.signature = signature;
  }

  /**
   * Passes the stored values unchanged, so every run repeats the same call.
   */
  @Override public void run() {
    owner.handlePurchaseState(state, signedData, responseCode,
        requestId, signature);
  }
}
