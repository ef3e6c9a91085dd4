/*
 * Holds a plan purchase: its id, code, name, state, timestamp and items. The item list starts out
 * empty and is filled after construction.
 */
package com.taltarex.companion;

import java.util.ArrayList;
import java.util.List;

class PlanPurchase2 {

    final Purchase purchase;
    String planId;
    String planCode;
    String planName;
    PlanPurchaseState state;
    long timestamp;
    List<PlanItem> items;

    PlanPurchase2(Purchase purchase) {
        this.purchase = purchase;
        items = new ArrayList<PlanItem>();
    }

}
