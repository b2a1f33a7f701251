/*
 * Finishes the owning DialogActivity when its dialog is dismissed, unless it is already finishing,
 * so the activity closes along with the dialog however the dialog ends.
 */
package com.dalrolia.smallapp.sysmonitor;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnDismissListener {
    final DialogActivity activity;

    DialogDismissListener(DialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }
}
