/*
 * Holds one shared billing helper and runs two flows with it. start(Context) sets the helper up
 * and then checks owned items, while start(Activity) sets it up and then buys the donation. The
 * setup listeners set setupDone and call queryInventory or purchaseDonation. The inventory
 * listener and every failure path call dispose, which clears both fields, so the next start builds
 * a fresh helper.
 */
package com.dalrolia.smallapp.sysmonitor.billing;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.dalrolia.smallapp.sysmonitor.R;
import com.dalrolia.util.DebugLog;
import com.dalrolia.util.IabHelper;
import com.dalrolia.util.RawResources;
import com.dalrolia.util.ToastUtil;

import java.io.IOException;

public class BillingManager {

    /**
     * Null until a start call creates it, and null again after dispose; queryInventory and
     * purchaseDonation need it to be set.
     */
    private static IabHelper helper;

    static boolean setupDone;

    public static IabHelper getHelper() {
        return helper;
    }

    /**
     * Catches any Throwable from helper.dispose, so the two fields below are reset even when
     * disposal fails.
     */
    public static void dispose() {
        try {
            if (helper != null) {
                helper.dispose();
            }
        } catch (final Throwable e) {
            e.printStackTrace();
        }
        helper = null;
        setupDone = false;
    }

    public static void start(final Context context) {
        String key;
        try {
            key = RawResources.readRaw(context, R.raw.playkey);
        } catch (final IOException e) {
            ToastUtil.showToastResource(context, R.string.txt_error_key,
                    Toast.LENGTH_LONG);
            dispose();
            return;
        }

        // Three cases. With no helper, one is built and setup starts. With setup finished, the
        // existing helper is reused. While setup is still pending, nothing happens, so repeated
        // calls never start a second setup.
        if (helper == null) {
            helper = new IabHelper(context, key);
            helper.startSetup(new SetupListener(context));
        } else if (setupDone) {
            queryInventory(context);
        }
    }

    public static void start(final Activity activity) {
        String key;
        try {
            key = RawResources.readRaw(activity, R.raw.playkey);
        } catch (final IOException e) {
            ToastUtil.showToastResource(activity, R.string.txt_error_key,
                    Toast.LENGTH_LONG);
            dispose();
            return;
        }

        if (helper == null) {
            helper = new IabHelper(activity, key);
            helper.startSetup(new ActivitySetupListener(activity));
        } else if (setupDone) {
            purchaseDonation(activity);
        }
    }

    static void queryInventory(final Context context) {
        DebugLog.log("Setup successful. Querying inventory.");
        helper.queryInventoryAsync(new InventoryListener(context));
    }

    static void purchaseDonation(final Activity activity) {
        helper.launchPurchaseFlow(activity, "com.sampledev.smallapp.sysmonitor.donation",
                10001, new PurchaseListener(activity));
    }
}
