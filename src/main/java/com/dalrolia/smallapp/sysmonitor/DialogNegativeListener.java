/*
 * Negative-button handler that only finishes the owning DialogActivity, skipping the call if it is
 * already finishing, so declining launches nothing.
 */
package com.dalrolia.smallapp.sysmonitor;

import android.content.DialogInterface;

class DialogNegativeListener implements DialogInterface.OnClickListener {
    final DialogActivity activity;

    DialogNegativeListener(DialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }
}
