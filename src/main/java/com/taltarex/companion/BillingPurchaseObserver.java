/*
 * Reacts to the in-app billing callbacks for a Purchase screen and reports what happens to
 * analytics through the screen's tracker. When billing support is confirmed, it restores earlier
 * transactions once, guarded by the "db_initialized" preference, which is set only when a restore
 * response comes back RESULT_OK. While a restore is running, awaitingPurchase is true, and
 * PURCHASED states are then logged as "Restored" with no e-commerce transaction recorded. Each
 * purchase state change and each purchase response also asks the screen to refresh its
 * authorisations.
 */
package com.taltarex.companion;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Toast;

import com.google.android.apps.analytics.Item;
import com.google.android.apps.analytics.Transaction;
import com.taltarex.companion.billing.BillingResponseHandler;
import com.taltarex.companion.billing.Consts;
import com.taltarex.companion.billing.PurchaseResponse;
import com.taltarex.companion.billing.RestoreTransactions;
import com.taltarex.util.RemoteLogger;

class BillingPurchaseObserver extends BillingResponseHandler {

    final Purchase purchase;

    public BillingPurchaseObserver(Purchase purchase, Handler handler) {
        super(purchase, handler);
        this.purchase = purchase;
    }

    /**
     * Called with the result of the in-app billing support check.
     *
     * @param supported true if in-app billing is supported
     */
    @Override
    public void onSupportChecked(boolean supported) {
        RemoteLogger.log("RUN", "supported: " + supported);
        if (supported) {
            restorePurchasesIfNeeded();
        } else {
            purchase.tracker.trackEvent("Market", "Unsupported", "", 0);
            purchase.tracker.dispatch();
        }
        // The flag is stored on both branches. On the supported branch this happens after the
        // restore request has already been sent.
        purchase.billingSupported = supported;
    }

    /**
     * If earlier purchases have not been restored yet, starts restoring them
     * and tells the user.
     */
    private void restorePurchasesIfNeeded() {
        SharedPreferences prefs = purchase.getPreferences(Context.MODE_PRIVATE);
        // The default of false starts a restore when no flag is stored. A restore that does not
        // end with RESULT_OK leaves the flag unset, so the restore is tried again at the next
        // support check.
        boolean initialized = prefs.getBoolean("db_initialized", false);
        if (!initialized) {
            // Set before the request goes out, so state changes that arrive during the restore
            // count as restores rather than new purchases.
            purchase.awaitingPurchase = true;
            purchase.billingService.restoreTransactions();
            Toast.makeText(purchase, "Restoring purchases", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called when a purchase state changes; reports the change to analytics.
     *
     * @param purchaseState the item's new purchase state (e.g. PURCHASED)
     * @param itemId the market itemId of the purchase
     */
    @Override
    public void onPurchaseStateChanged(Consts.PurchaseState purchaseState, String itemId,
                                       int quantity, long purchaseTime, String developerPayload) {
        RemoteLogger.log("RUN", "onPurchaseStateChange() itemId: " + itemId + " "
                + purchaseState);
        // Runs for every state, including any state the switch below does not handle.
        purchase.refreshAuthorisations();
        // Any state other than PURCHASED, CANCELED or REFUNDED logs no event, but the dispatch
        // below still runs.
        switch (purchaseState) {
            case PURCHASED:
                if (purchase.awaitingPurchase) {
                    purchase.tracker.trackEvent("Market", "Restored",
                                                "UPGRADE:" + itemId, 0);
                } else {
                    purchase.tracker.trackEvent("Market", "Purchased",
                                                "UPGRADE:" + itemId, 0);
                    // The order id is "O" followed by the purchase time; a purchaseTime of 12345
                    // gives "O12345". The item below uses the same id so that it attaches to this
                    // transaction, with a total of 1.0 and a single item priced 1.0.
                    purchase.tracker.addTransaction(new Transaction.Builder("O"+ purchaseTime, 1.0)
                            .setStoreName("UPGRADE")
                            .build());
                    purchase.tracker.addItem(new Item.Builder("O" + purchaseTime, itemId, 1.0, 1L)
                            .setItemName(itemId)
                            .setItemCategory("Plan")
                            .build());
                    purchase.tracker.trackTransactions();
                }
                break;
            case CANCELED:
                purchase.tracker.trackEvent("Market", "Cancelled",
                                            itemId, 0);
                break;
            case REFUNDED:
                purchase.tracker.trackEvent("Market", "Refunded",
                                            itemId, 0);
                break;
        }
        // Sends every queued event, including the transaction data from the PURCHASED branch.
        purchase.tracker.dispatch();
    }

    /**
     * Called when the result of a RESTORE_TRANSACTIONS request is
     * received.
     */
    @Override
    public void onRestoreResponse(RestoreTransactions request, Consts.ResponseCode code) {
        // Only success marks the restore as done. Any other code is only logged, which leaves the
        // flag false so the restore is retried.
        if (code == Consts.ResponseCode.RESULT_OK) {
            RemoteLogger.log("RUN", "completed RestoreTransactions request");
            // Update the shared preferences so that we don't perform
            // a RestoreTransactions again.
            SharedPreferences prefs = purchase.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("db_initialized", true);
            // commit writes the flag synchronously before the method returns.
            edit.commit();
        } else {
            RemoteLogger.log("RUN", "RestoreTransactions error: " + code);
        }
    }

    /**
     * Called when the response to a purchase request is received.
     */
    @Override
    public void onPurchaseResponse(PurchaseResponse request, Consts.ResponseCode code) {
        RemoteLogger.log("RUN", request.orderId + ": " + code);
        // Of the three outcomes, only a user cancel is sent to analytics. Success and other
        // failures are only logged.
        if (code == Consts.ResponseCode.RESULT_OK) {
            RemoteLogger.log("RUN", "purchase was successfully sent to server");
        } else if (code == Consts.ResponseCode.RESULT_USER_CANCELED) {
            RemoteLogger.log("RUN", "user canceled purchase");
            purchase.tracker.trackEvent("Market", "UserCancelled",
                                        "", 0);
            purchase.tracker.dispatch();
        } else {
            RemoteLogger.log("RUN", "purchase failed");
        }
        // Authorisations are refreshed after every response, whatever its code.
        purchase.refreshAuthorisations();
    }
}
