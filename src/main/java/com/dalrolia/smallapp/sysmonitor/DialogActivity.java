/*
 * Activity that shows a dialog described by its launch intent and closes itself when that dialog
 * ends. The AET and AEC extras give the title and message string ids, each falling back to
 * app_name, and DITY picks the dialog type. Only type 1 shows a dialog, whose positive, negative
 * and dismiss listeners each finish this activity.
 */
package com.dalrolia.smallapp.sysmonitor;

import android.app.Activity;
import android.content.Intent;

import com.dalrolia.util.DialogHelper;

public class DialogActivity extends Activity {
    @Override
    protected void onStart() {
        super.onStart();
        setVisible(true);

        Intent intent = getIntent();
        if (null != intent) {
            int titleId = intent.getIntExtra("AET", R.string.app_name);
            int msgId = intent.getIntExtra("AEC", R.string.app_name);
            int dialogType = intent.getIntExtra("DITY", 0);

            switch (dialogType) {
                case 1:
                    DialogHelper.showDialog(this,
                            titleId, msgId,
                            R.drawable.ic_launcher,
                            new DialogPositiveListener(this),
                            new DialogNegativeListener(this))
                            .setOnDismissListener(new DialogDismissListener(this));
                    break;

                // Any other type, including a missing DITY extra, finishes at once without showing
                // anything.
                default:
                    if (!isFinishing()) {
                        finish();
                    }
                    break;
            }
        }
    }
}
