/*
 * Delayed check that SysMonitorApp posts on the main looper. If the restart is still marked
 * active, it asks the user through a yes/no dialog when restartOnTimeout is set; otherwise it
 * relaunches the monitor directly.
 */
package com.dalrolia.smallapp.sysmonitor;

import com.dalrolia.util.DialogHelper;
import com.dalrolia.smallapp.sysmonitor.billing.SysMonitorLauncher;

class RestartRunnable implements Runnable {
    final SysMonitorApp app;

    RestartRunnable(SysMonitorApp app) {
        this.app = app;
    }

    @Override
    public void run() {
        if (app.active) {
            if (app.restartOnTimeout) {
                DialogHelper.requestDialog(this.app,
                        R.string.app_name,
                        R.string.restart_ask,
                        android.R.string.yes,
                        android.R.string.no);
            } else {
                SysMonitorLauncher.launch(this.app);
            }

            // Puts restartOnTimeout back to its default value after each active run.
            this.app.restartOnTimeout = true;
        }
    }
}
