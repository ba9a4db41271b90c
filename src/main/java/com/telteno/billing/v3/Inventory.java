/*
 * Holds SKU details and purchases in two raw HashMaps that billing code in this package fills in.
 * Callers read `skuDetails` values as SkuDetails and `purchaseMap` values as Purchase.
 * `getSkusByType` collects the `sku` of every stored purchase whose `itemType` matches.
 */
package com.telteno.billing.v3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Represents an inventory of SKU details and purchases.
 */
public class Inventory {
    HashMap skuDetails = new HashMap();
    HashMap purchaseMap = new HashMap();

    Inventory() { }

    final ArrayList getSkusByType(String type) {
        ArrayList ret = new ArrayList();
        // The values are cast unchecked to Purchase. The result follows HashMap iteration order
        // and is empty when nothing matches.
        for (Purchase p : (Collection<Purchase>) purchaseMap.values()) if (p.itemType.equals(type)) ret.add(p.sku);
        return ret;
    }
}
