/*
 * Stand-in for the in-app billing service (not rebuilt here). It answers unpaid: setup succeeds,
 * the inventory holds no purchase and a purchase flow fails, unless a test has marked the SKU as
 * bought through IabHelper.setBought.
 */
package com.dalrolia.util;

public interface PurchaseCallback {
    void onPurchaseFinished(IabResult result, Purchase purchase);
}
