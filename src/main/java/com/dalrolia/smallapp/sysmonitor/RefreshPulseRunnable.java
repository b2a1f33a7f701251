/*
 * Worker-thread tick that stamps every monitor in the SysMonitor's statsMap with the current time,
 * asks the main thread to refresh the views, then decides whether to schedule monitor.updateTask
 * again. The next run comes after the saved update_interval in seconds. The cycle stops instead
 * when the screen is off, when the interval is under one second, or when the window is minimized
 * and custom_min is not set.
 */
package com.dalrolia.smallapp.sysmonitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;

import com.dalrolia.util.DebugLog;
import com.dalrolia.smallapp.sysmonitor.monitor.Monitor;
import com.dalrolia.smallapp.sysmonitor.setting.SettingsHelper;

import java.util.Map;

// refresh rate control runnable
class RefreshPulseRunnable implements Runnable {
    final SysMonitor monitor;

    RefreshPulseRunnable(SysMonitor monitor) {
        this.monitor = monitor;
    }

    @SuppressLint("NewApi")
    @Override
    public void run() {
        DebugLog.log("Refresh Pulse is run");
        PowerManager powerManager = (PowerManager)monitor.getSystemService(Context.POWER_SERVICE);
        // isInteractive replaces isScreenOn from API 20; both report whether the device is awake
        // for use.
        boolean screenOn
            = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH
                    ? powerManager.isScreenOn() : powerManager.isInteractive();
        long timestamp = System.currentTimeMillis();

        // Holds the monitor's lock while iterating statsMap, so the loop does not race with code
        // that also locks the monitor.
        synchronized (monitor) {
            for(Map.Entry<String, Monitor> statEntry : monitor.statsMap.entrySet()) {
                DebugLog.log("SYSMON: Update "+statEntry.getKey());
                statEntry.getValue().setInterval(timestamp);
            }
        }

        monitor.postToMain(monitor.refreshViewsTask);

        // schedule the wake-up
        SharedPreferences preferences = SettingsHelper.getPreferences(monitor.getApplicationContext());
        // Stored in seconds with a default of 3, so 3 gives 3000 ms; a stored 0 gives 0, which
        // stops the cycle below.
        int interval = preferences.getInt("update_interval", 3) * 1000;
        boolean customMin = preferences.getBoolean("custom_min", false);

        // Removing instead of posting cancels any queued tick; a later postToWorker of updateTask
        // restarts the cycle.
        if ((interval < 1000) || !screenOn || (monitor.isMinimized() && !customMin)) {
            monitor.removeWorkerCallbacks(monitor.updateTask);
        } else {
            monitor.postWorkerDelayed(monitor.updateTask, interval);
        }
    }
}
