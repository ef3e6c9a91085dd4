/*
 * Routes billing callbacks to a single static listener, which a screen can set and clear, while
 * keeping the local purchase database in step. Purchase state changes are handed to a new thread
 * running PurchaseTask, which writes the database and then notifies the listener. A successful
 * purchase response first marks the product pending, then forwards. Every forwarding method
 * returns quietly when no listener is set, but the database updates happen regardless.
 */
package com.taltarex.companion.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.taltarex.companion.PlanPurchaseState;
import com.taltarex.companion.RunDatabase;
import com.taltarex.util.RemoteLogger;

public class BillingDispatcher {
  /**
   * Read by PurchaseTask inside synchronized(BillingDispatcher.class), the same lock that the
   * static synchronized setListener holds.
   */
  static BillingResponseHandler listener;

  public static synchronized void setListener(BillingResponseHandler 
      newListener) {
    listener = newListener;
  }

  public static void setPaused(boolean isPaused) {
    if(listener == null)
      return;
    listener.onStatusChanged(isPaused);
  }
  
  public static void forwardIntent(PendingIntent pi, Intent intent) {
    if(listener == null)
      return;
    listener.onIntent(pi, intent);
  }
  
  public static void onPurchaseState(final Context context, Consts.PurchaseState purchaseState, 
      String productId, String orderId, long purchaseTime, String signedData) {
    RemoteLogger.log("PURCHASE", "Got response for: " + productId + " " +
        purchaseState.toString());
    // orderId becomes the task's payload and signedData its signature; the database write runs off
    // the calling thread.
    Thread task = new Thread(new PurchaseTask(purchaseState, context, productId,
        orderId, purchaseTime, signedData));
    task.start();
  }

  public static void onPurchaseResponse(Context context, PurchaseResponse response,
      Consts.ResponseCode responseCode) {
    // Only RESULT_OK marks the product pending; other codes skip the database and are just
    // forwarded.
    if(responseCode == Consts.ResponseCode.RESULT_OK){
      RunDatabase db = new RunDatabase(context);
      db.updatePurchase(response.productId, PlanPurchaseState.PENDING, 1, "");
    }
    if(listener == null)
      return;
    listener.onPurchaseResponse(response, responseCode);

  }

  public static void onResponse(Context context, RestoreTransactions response,
      Consts.ResponseCode responseCode) {
    if(listener == null)
      return;
    listener.onRestoreResponse(response, responseCode);
  }
}
