/*
 * Stand-in for the in-app billing service (not rebuilt here). It answers unpaid: setup succeeds,
 * the inventory holds no purchase and a purchase flow fails, unless a test has marked the SKU as
 * bought through IabHelper.setBought.
 */
package com.dalrolia.util;

import java.util.Set;

public class Inventory {
    private final Set<String> ownedSkus;

    Inventory(Set<String> ownedSkus) {
        this.ownedSkus = ownedSkus;
    }

    public Purchase getPurchase(String sku) {
        return ownedSkus.contains(sku) ? new Purchase(sku) : null;
    }
}
