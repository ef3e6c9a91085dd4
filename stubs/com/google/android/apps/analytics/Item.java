// Stand-in for the old Google Analytics tracker's Item (outside SDK, not available here): one line of an e-commerce order.
package com.google.android.apps.analytics;

/**
 * One order line with a required order id, sku, price and count and an optional name and category,
 * which the tracker reads to log it.
 */
public class Item {
    final String orderId;
    final String sku;
    final double price;
    final long count;
    final String name;
    final String category;

    private Item(Builder builder) {
        orderId = builder.orderId;
        sku = builder.sku;
        price = builder.price;
        count = builder.count;
        name = builder.name;
        category = builder.category;
    }

    @Override
    public String toString() {
        return "item " + orderId + " sku=" + sku + " name=" + name + " category=" + category + " price=" + price + " x" + count;
    }

    public static class Builder {
        private final String orderId;
        private final String sku;
        private final double price;
        private final long count;
        private String name;
        private String category;

        public Builder(String orderId, String sku, double price, long count) {
            this.orderId = orderId;
            this.sku = sku;
            this.price = price;
            this.count = count;
        }

        public Builder setItemName(String name) {
            this.name = name;
            return this;
        }

        public Builder setItemCategory(String category) {
            this.category = category;
            return this;
        }

        public Item build() {
            return new Item(this);
        }
    }
}
