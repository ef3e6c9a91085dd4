/*
 * Runnable run on the handler's thread that hands the task's result and inventory to its listener;
 * the inventory is null when the query threw.
 */
package com.taltarex.companion.newbilling;

class InventoryResultPoster implements Runnable {
    Inventory inventory;
    BillingResult result;
    private final InventoryRefreshTask task;

    InventoryResultPoster(InventoryRefreshTask inventoryRefreshTask, BillingResult result, Inventory inventory) {
        this.task = inventoryRefreshTask;
        this.result = result;
        this.inventory = inventory;
    }
    @Override
    public void run() {
        task.listener.onInventoryLoaded(result, inventory);
    }
}
