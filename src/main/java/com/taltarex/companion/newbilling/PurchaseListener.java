/*
 * Callback that receives a purchase flow's result and the resulting purchase.
 */
package com.taltarex.companion.newbilling;

public interface PurchaseListener {
    public void onPurchaseFinished(BillingResult billingResult, Purchase purchase);
}
