/*
 * Holds SKU details keyed by product id and purchases keyed by SKU. Adding an entry under an
 * existing key replaces the old one, and looking up an unknown key returns null.
 */
package com.taltarex.companion.newbilling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    Map<String, SkuDetails> skuDetailsMap;
    Map<String, Purchase> purchaseMap;

    Inventory() {
        skuDetailsMap = new HashMap<String, SkuDetails>();
        purchaseMap = new HashMap<String, Purchase>();
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetailsMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchaseMap.containsKey(sku);
    }

    /**
     * Scans every purchase and collects the SKUs whose item type equals itemType; returns an empty
     * list when none match.
     */
    List<String> getOwnedSkus(String itemType) {
        List<String> result = new ArrayList<String>();
        for (Purchase p : purchaseMap.values()) {
            if (p.getItemType().equals(itemType)) {
                result.add(p.getSku());
            }
        }
        return result;
    }

    void addSkuDetails(SkuDetails d)
    {
        skuDetailsMap.put(d.getProductId(), d);
    }

    void addPurchase(Purchase p)
    {
        purchaseMap.put(p.getSku(), p);
    }
}
