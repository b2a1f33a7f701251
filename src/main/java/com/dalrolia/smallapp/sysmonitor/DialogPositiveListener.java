/*
 * Positive-button handler that launches the monitor through SysMonitorLauncher, then finishes the
 * owning DialogActivity if it is not already finishing.
 */
package com.dalrolia.smallapp.sysmonitor;

import android.content.DialogInterface;

import com.dalrolia.smallapp.sysmonitor.billing.SysMonitorLauncher;

class DialogPositiveListener implements DialogInterface.OnClickListener {
    final DialogActivity activity;

    DialogPositiveListener(DialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The application context is used because it stays valid after this activity finishes.
        SysMonitorLauncher.launch(activity.getApplicationContext());

        if (!activity.isFinishing()) {
            activity.finish();
        }
    }
}
