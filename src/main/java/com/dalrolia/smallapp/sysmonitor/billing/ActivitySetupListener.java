/*
 * Handles the end of billing setup started from an activity. A failure disposes the shared billing
 * state; a success marks setup done and goes on to the donation purchase.
 */
package com.dalrolia.smallapp.sysmonitor.billing;

import android.app.Activity;

import com.dalrolia.util.DebugLog;
import com.dalrolia.util.IabResult;
import com.dalrolia.util.SetupCallback;

class ActivitySetupListener implements SetupCallback {

    private final Activity activity;

    ActivitySetupListener(final Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onIabSetupFinished(final IabResult result) {
        DebugLog.log("IAB Setup finished.");

        if (!result.isSuccess()) {
            DebugLog.log("IAB Setup unsuccessful");
            BillingManager.dispose();
            return;
        }

        // Set before the purchase starts, so a later BillingManager.start(Activity) skips setup
        // and purchases right away.
        BillingManager.setupDone = true;
        BillingManager.purchaseDonation(activity);
    }
}
