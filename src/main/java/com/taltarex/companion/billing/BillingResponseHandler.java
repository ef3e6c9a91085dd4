/*
 * Holds one screen's callbacks for Market billing answers, with package-private hooks that hand
 * each answer to the abstract callbacks the screen implements. Support checks and purchase or
 * restore responses are passed straight through. The purchase page is opened with the screen's
 * activity. Purchase state changes are not delivered on the caller's thread: they are posted with
 * all their values to the screen's handler as a PurchaseStateRunnable, and handlePurchaseState is
 * the entry that forwards them to onPurchaseStateChanged.
 */
package com.taltarex.companion.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.taltarex.companion.billing.Consts.PurchaseState;
import com.taltarex.companion.billing.Consts.ResponseCode;
import com.taltarex.util.RemoteLogger;

/**
 * Receives the Market billing answers for a screen (through BillingDispatcher). Purchase state
 * changes arrive on a worker thread and are handed to the screen's handler.
 */
public abstract class BillingResponseHandler {
  final Activity activity;
  final Handler handler;

  public BillingResponseHandler(Activity activity, Handler handler) {
    this.activity = activity;
    this.handler = handler;
  }

  public abstract void onSupportChecked(boolean supported);

  public abstract void onPurchaseStateChanged(PurchaseState purchaseState, String itemId,
      int quantity, long purchaseTime, String developerPayload);

  public abstract void onPurchaseResponse(PurchaseResponse request, ResponseCode code);

  public abstract void onRestoreResponse(RestoreTransactions request, ResponseCode code);

  void onStatusChanged(boolean supported) {
    onSupportChecked(supported);
  }

  /**
   * Opens the Market's purchase page.
   */
  void onIntent(PendingIntent pendingIntent, Intent intent) {
    try {
      // The three zeros are the flags mask, flag values and extra flags, so the fill-in intent
      // changes no flags of the purchase intent.
      activity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
    } catch (IntentSender.SendIntentException e) {
      // A failed send is only logged, so the screen gets no callback for this purchase.
      RemoteLogger.log("BillingService", "error starting purchase intent: " + e);
    }
  }

  void onPurchaseStateChange(PurchaseState state, String itemId, int quantity, long purchaseTime,
      String developerPayload) {
    // Posting hands the callback to the handler's thread, so the caller may be any thread while
    // the screen is touched only where its handler runs.
    handler.post(new PurchaseStateRunnable(this, state, itemId, quantity, purchaseTime,
        developerPayload));
  }

  void handlePurchaseState(PurchaseState state, String itemId, int quantity, long purchaseTime,
      String developerPayload) {
    onPurchaseStateChanged(state, itemId, quantity, purchaseTime, developerPayload);
  }
}
