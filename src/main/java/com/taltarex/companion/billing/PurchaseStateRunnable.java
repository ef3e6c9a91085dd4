package com.taltarex.companion.billing;

import com.taltarex.companion.billing.Consts.PurchaseState;

/**
 * Captures the arguments so handlePurchaseState can run later, on whichever thread runs this.
 */
class PurchaseStateRunnable implements Runnable {
  final String itemId, developerPayload;
  final PurchaseState state;
  final int quantity;
  final long purchaseTime;
  final BillingResponseHandler owner;

  PurchaseStateRunnable(BillingResponseHandler owner, PurchaseState state, String itemId, int quantity,
                        long purchaseTime, String developerPayload) {
    this.owner = owner;
    this.state = state;
    this.itemId = itemId;
    this.quantity = quantity;
    this.purchaseTime = purchaseTime;
    this.developerPayload = developerPayload;
  }

  @Override public void run() {
    owner.handlePurchaseState(state, itemId, quantity,
        purchaseTime, developerPayload);
  }
}
