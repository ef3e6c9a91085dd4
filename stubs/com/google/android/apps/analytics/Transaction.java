// Stand-in for the old Google Analytics tracker's Transaction (outside SDK, not available here): an e-commerce order.
package com.google.android.apps.analytics;

public class Transaction {
    final String orderId;
    final double totalCost;
    final String storeName;

    private Transaction(Builder builder) {
        orderId = builder.orderId;
        totalCost = builder.totalCost;
        storeName = builder.storeName;
    }

    @Override
    public String toString() {
        return "transaction " + orderId + " store=" + storeName + " total=" + totalCost;
    }

    public static class Builder {
        private final String orderId;
        private final double totalCost;
        private String storeName;

        public Builder(String orderId, double totalCost) {
            this.orderId = orderId;
            this.totalCost = totalCost;
        }

        public Builder setStoreName(String storeName) {
            this.storeName = storeName;
            return this;
        }

        public Transaction build() {
            return new Transaction(this);
        }
    }
}
