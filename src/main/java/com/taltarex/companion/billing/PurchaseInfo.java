/*
 * Immutable holder for one order of purchase data. PurchaseVerifier.parsePurchases builds one per
 * order, leaving notificationId null when the order has none and orderId and developerPayload
 * empty when they are absent.
 */
package com.taltarex.companion.billing;

import com.taltarex.companion.billing.Consts.PurchaseState;

/**
 * One order of a PURCHASE_STATE_CHANGED answer.
 */
class PurchaseInfo {
  final PurchaseState state;
  final String notificationId;
  final String productId;
  final String orderId;
  final long purchaseTime;
  final String developerPayload;

  PurchaseInfo(PurchaseState state, String notificationId, String productId, String orderId,
      long purchaseTime, String developerPayload) {
    this.state = state;
    this.notificationId = notificationId;
    this.productId = productId;
    this.orderId = orderId;
    this.purchaseTime = purchaseTime;
    this.developerPayload = developerPayload;
  }
}
