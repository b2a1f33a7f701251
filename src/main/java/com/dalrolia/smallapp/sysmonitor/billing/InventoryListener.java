/*
 * Receives the result of the inventory check that follows setup and stores whether the donation
 * item is owned. On success it writes that to preferences and announces it with a local broadcast;
 * on failure preferences stay as they were. Either way the billing helper is disposed afterwards,
 * so each check runs on a fresh helper.
 */
package com.dalrolia.smallapp.sysmonitor.billing;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dalrolia.util.DebugLog;
import com.dalrolia.util.IabResult;
import com.dalrolia.util.Inventory;
import com.dalrolia.util.InventoryCallback;
import com.dalrolia.smallapp.sysmonitor.setting.SettingsHelper;

class InventoryListener implements InventoryCallback {

    private final Context context;

    InventoryListener(final Context context) {
        this.context = context;
    }

    @Override
    public void onInventoryQueried(final IabResult result,
            final Inventory inv) {
        DebugLog.log("Query Inventory finished.");
        if (result.isFailure()) {
            DebugLog.log("Query inventory was unsuccessful. Message: "
                    + result.getMessage());

        } else {
            DebugLog.log("Query inventory was successful.");
            // Owned means the inventory holds a purchase for the donation SKU; no such purchase
            // gives null, and so Free.
            final boolean isPro = inv
                    .getPurchase("com.sampledev.smallapp.sysmonitor.donation") != null;
            DebugLog.log("LICENSE: User is " + (isPro ? "Pro" : "Free"));

            // Always clear first run flag when checked license
            SettingsHelper.getPreferences(context).edit()
                    .putBoolean("donate", isPro).putBoolean("first_run", false)
                    .apply();
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("com.sampledev.smallapp.sysmonitor.REFRESH_DONATE_STATE"));
        }
        BillingManager.dispose();
    }
}
