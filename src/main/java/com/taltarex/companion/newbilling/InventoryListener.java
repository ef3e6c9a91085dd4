/*
 * Callback that receives an inventory query's result and the loaded inventory.
 */
package com.taltarex.companion.newbilling;

public interface InventoryListener {
    public void onInventoryLoaded(BillingResult result, Inventory inventory);
}
