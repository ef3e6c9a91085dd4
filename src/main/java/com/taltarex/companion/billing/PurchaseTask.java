/*
 * Runnable, built by BillingDispatcher.onPurchaseState, that maps a billing purchase state to a
 * plan state, stores it for the product, and then reports the change to the dispatcher's listener
 * if one is set.
 */
package com.taltarex.companion.billing;

import android.content.Context;

import com.taltarex.companion.PlanPurchaseState;
import com.taltarex.companion.RunDatabase;

final class PurchaseTask implements Runnable {

  PurchaseTask(Consts.PurchaseState state, Context context, String sku, String payload, 
      long purchaseTime, String signature) {
    this.state = state;
    this.context = context;
    this.sku = sku;
    this.payload = payload;
    this.purchaseTime = purchaseTime;
    this.signature = signature;
  }

  final Consts.PurchaseState state;
  final Context context;
  final String sku;
  final String payload;
  final long purchaseTime;
  final String signature;

  @Override
  public void run(){
    // Starts as PURCHASE_REQURED, so REFUNDED, CANCELED and any state that hits default all store
    // PURCHASE_REQURED; only PURCHASED yields AVAILABLE.
    PlanPurchaseState newState = PlanPurchaseState.PURCHASE_REQURED;
    switch(state){
    case PURCHASED:
      newState = PlanPurchaseState.AVAILABLE;
      break;
    case REFUNDED:
    case CANCELED:
      newState = PlanPurchaseState.PURCHASE_REQURED;
      break;
    default:
    }
    RunDatabase db = new RunDatabase(context);
    // Underscores in the sku become dots, e.g. "plan_ten_k" is stored as "plan.ten.k"; the
    // listener gets the same converted id.
    db.updatePurchase(sku.replace('_', '.'), newState, 7, payload);
    // Holding the class lock means setListener cannot swap the listener between the null check and
    // the call.
    synchronized(BillingDispatcher.class){
      if(BillingDispatcher.listener != null)
        BillingDispatcher.listener.onPurchaseStateChange(state, sku.replace('_', '.'), 1, purchaseTime, signature);
    }
  }
  
}
