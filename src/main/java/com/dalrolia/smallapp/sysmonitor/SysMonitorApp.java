/*
 * Application object that sets up debug logging and the dialog activity at start and keeps an
 * in-memory restart mark. setRestartPending arms or cancels a RestartRunnable on the main looper,
 * and that runnable reads the active and restartOnTimeout fields set here.
 */
package com.dalrolia.smallapp.sysmonitor;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.dalrolia.util.DebugLog;
import com.dalrolia.util.DialogHelper;
import com.dalrolia.smallapp.sysmonitor.billing.BillingManager;

public class SysMonitorApp extends Application {
    private Handler handler = new Handler(Looper.getMainLooper());
    boolean restartOnTimeout = true;
    boolean active = false;

    private Runnable restartCheck = new RestartRunnable(this);

    /**
     * Any earlier pending check is removed first, so only the latest request counts. When active,
     * the check runs after 500 ms; when not, the flag is cleared and nothing is scheduled.
     */
    public synchronized void setRestartPending(boolean active, boolean restartOnTimeout) {
    	handler.removeCallbacks(restartCheck);
    	
    	// in memory restart mark
        if (active) {
            this.restartOnTimeout = restartOnTimeout;
            this.active = true;
            handler.postDelayed(restartCheck, 500);
        } else {
            this.active = false;
        }
    }    
    
    public void releaseMemory() {
        BillingManager.dispose();

        // Billing resources are released before asking the runtime to collect garbage.
        System.gc();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        DebugLog.init(getPackageName());
        DialogHelper.setDialogActivity(DialogActivity.class);
    }
}
