package com.dalrolia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Shows yes/no dialogs, from an activity or, through the registered dialog activity, from any
 * context.
 */
public class DialogHelper {
    private static Class<? extends Activity> dialogActivity;

    public static void setDialogActivity(Class<? extends Activity> activityClass) {
        dialogActivity = activityClass;
    }

    /**
     * Starts the dialog activity in a new task with the title (AET), message (AEC) and dialog type
     * 1 (DITY); that activity shows the dialog through showDialog, with its own yes and no
     * buttons.
     */
    public static void requestDialog(Context context, int titleId, int messageId,
            int positiveId, int negativeId) {
        Intent intent = new Intent(context, dialogActivity);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("AET", titleId);
        intent.putExtra("AEC", messageId);
        intent.putExtra("DITY", 1);
        context.startActivity(intent);
    }

    public static AlertDialog showDialog(Activity activity, int titleId, int messageId, int iconId,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener) {
        return new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setMessage(messageId)
                .setIcon(iconId)
                .setPositiveButton(android.R.string.yes, positiveListener)
                .setNegativeButton(android.R.string.no, negativeListener)
                .show();
    }
}
