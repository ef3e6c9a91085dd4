/*
 * Holds one item of a plan purchase, with its id, type, value and name, and links it to a
 * PlanPurchase2.
 */
package com.taltarex.companion;

class PlanItem {

    final Purchase purchase;
    String itemId;
    String itemType;
    String itemValue;
    String itemName;
    PlanPurchase2 plan;

    PlanItem(Purchase purchase) {
        this.purchase = purchase;
    }
}
