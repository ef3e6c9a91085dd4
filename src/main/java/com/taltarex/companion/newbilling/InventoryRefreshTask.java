/*
 * Runnable that queries the inventory through BillingHelper and ends the helper's asynchronous
 * operation. Then, unless the helper is disposed or no listener was given, it posts the result to
 * the handler's thread through InventoryResultPoster.
 */
package com.taltarex.companion.newbilling;

import android.os.Handler;

import java.util.List;

class InventoryRefreshTask implements Runnable {
    private final boolean querySkuDetails;
    private final List moreSkus;
    final InventoryListener listener;
    private final Handler handler;
    private final BillingHelper helper;

    InventoryRefreshTask(BillingHelper billingHelper, boolean querySkuDetails, List moreSkus, InventoryListener listener, Handler handler) {
        this.helper = billingHelper;
        this.querySkuDetails = querySkuDetails;
        this.moreSkus = moreSkus;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        // Starts out as success; an IabException replaces it with the exception's own result.
        BillingResult result = new BillingResult(0, "Inventory refresh successful.");
        Inventory inventory = null;
        try {
            inventory = helper.queryInventory(querySkuDetails, moreSkus);
        }
        catch (IabException ex) {
            result = ex.getResult();
        }
        catch (Exception e) {
            // Do nothing.
        }

        // Called before the disposed check, so the operation is ended even when no result is
        // delivered.
        helper.endAsyncOperation();

        if (!helper.disposed && listener != null) {
            handler.post(new InventoryResultPoster(this, result, inventory));
        }
    }
}
