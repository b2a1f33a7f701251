/*
 * Handles the end of billing setup started from a plain context. A failure disposes the shared
 * billing state; a success marks setup done and goes on to the inventory check rather than a
 * purchase.
 */
package com.dalrolia.smallapp.sysmonitor.billing;

import android.content.Context;

import com.dalrolia.util.DebugLog;
import com.dalrolia.util.IabResult;
import com.dalrolia.util.SetupCallback;

class SetupListener implements SetupCallback {

    private final Context context;

    SetupListener(final Context context) {
        this.context = context;
    }

    @Override
    public void onIabSetupFinished(final IabResult result) {
        DebugLog.log("IAB Setup finished.");

        if (!result.isSuccess()) {
            DebugLog.log("IAB Setup unsuccessful");
            BillingManager.dispose();
            return;
        }

        BillingManager.setupDone = true;
        BillingManager.queryInventory(context);
    }
}
