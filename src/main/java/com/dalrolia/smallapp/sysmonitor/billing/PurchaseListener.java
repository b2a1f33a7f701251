/*
 * Reacts to the end of the donation purchase flow. A failure shows an error toast and disposes the
 * billing helper. A success for the donation SKU shows a success toast, sets the donate preference
 * and sends the same local refresh broadcast as the inventory check.
 */
package com.dalrolia.smallapp.sysmonitor.billing;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.dalrolia.util.DebugLog;
import com.dalrolia.util.IabResult;
import com.dalrolia.util.Purchase;
import com.dalrolia.util.PurchaseCallback;
import com.dalrolia.util.ToastUtil;
import com.dalrolia.smallapp.sysmonitor.R;
import com.dalrolia.smallapp.sysmonitor.setting.SettingsHelper;

class PurchaseListener implements PurchaseCallback {

    private final Activity activity;

    PurchaseListener(final Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onPurchaseFinished(final IabResult result, final Purchase info) {
        DebugLog.log("Purchase finished: " + result + ", purchase: " + info);

        if (result.isFailure()) {
            ToastUtil.showToastResource(activity, R.string.txt_donate_fail,
                    Toast.LENGTH_LONG);
            BillingManager.dispose();
            return;
        }

        DebugLog.log("Purchase successful.");

        // Any other SKU only gets the log line above, and nothing is stored.
        if (info.getSku().equals("com.sampledev.smallapp.sysmonitor.donation")) {
            DebugLog.log("Purchase is Pro. Unlocking All.");
            ToastUtil.showToastResource(activity, R.string.txt_donate_success,
                    Toast.LENGTH_LONG);
            // commit writes to disk synchronously, where the inventory check uses apply; in both
            // cases the new value is already in memory before the broadcast goes out.
            SettingsHelper.getPreferences(activity.getApplicationContext())
                    .edit().putBoolean("donate", true).commit();
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(
                    new Intent("com.sampledev.smallapp.sysmonitor.REFRESH_DONATE_STATE"));
        }
    }

}
