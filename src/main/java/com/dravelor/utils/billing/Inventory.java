/*
 * BillingHelper fills the package-visible map in queryInventoryAsync; callers then read one
 * purchase per sku through getPurchase.
 */
package com.dravelor.utils.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The products the user owns and has not consumed yet, by sku.
 */
public class Inventory {

    final Map<String, Purchase> purchases = new HashMap<>();

    /**
     * Returns null when the sku is not owned.
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
