/*
 * Stand-in for the in-app billing service (not rebuilt here). It answers unpaid: setup succeeds,
 * the inventory holds no purchase and a purchase flow fails, unless a test has marked the SKU as
 * bought through IabHelper.setBought.
 */
package com.dalrolia.util;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {
    private static final Set<String> boughtSkus = new HashSet<>();

    public IabHelper(Context context, String key) {
    }

    /** For tests only: marks a SKU as bought, or as not bought again. */
    public static void setBought(String sku, boolean bought) {
        if (bought) {
            boughtSkus.add(sku);
        } else {
            boughtSkus.remove(sku);
        }
    }

    public void startSetup(SetupCallback callback) {
        callback.onIabSetupFinished(new IabResult(true, "Setup successful."));
    }

    public void queryInventoryAsync(InventoryCallback callback) {
        callback.onInventoryQueried(new IabResult(true, "Inventory refreshed."),
                new Inventory(new HashSet<>(boughtSkus)));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            PurchaseCallback callback) {
        if (boughtSkus.contains(sku)) {
            callback.onPurchaseFinished(new IabResult(true, "Success"), new Purchase(sku));
        } else {
            callback.onPurchaseFinished(new IabResult(false, "Purchase failed"), null);
        }
    }

    public void dispose() {
    }
}
