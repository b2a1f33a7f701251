package com.dalrolia.smallapp.sysmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrolia.util.DebugLog;

/**
 * Internal receiver
 */
class SysMonitorReceiver extends BroadcastReceiver {
    final SysMonitor monitor;

    SysMonitorReceiver(SysMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        DebugLog.log("Intent received by Main Class: " + intent.getAction() 
        		+ " at time: " + System.currentTimeMillis());

        // The cast requires the application class to be SysMonitorApp.
        SysMonitorApp app = (SysMonitorApp)monitor.getApplicationContext();
        switch (action) {
            // The view is updated first: background, then minimized view, then stat list. After
            // that the worker is kicked.
            case "com.sampledev.smallapp.REFRESH_BG": // Background change
                monitor.adjustBackground();

                monitor.updateMinimizedView(System.currentTimeMillis(), false);

                // rebuild all views
                monitor.rebuildStatList();

                monitor.postToWorker(monitor.updateTask);
                break;

            case "android.intent.action.SCREEN_ON": // Screen on receiving event
                // kick worker thread
                monitor.postToWorker(monitor.updateTask);
                break;

            case "com.sampledev.smallapp.REFRESH_ACTION":
                // kick worker thread as well
                monitor.postToWorker(monitor.updateTask);

                // update the pin color
                monitor.updatePinButton();
                break;

            // Removing the pending update leaves the worker idle until a screen-on or refresh
            // broadcast posts it again.
            case "android.intent.action.SCREEN_OFF": // Screen off receiving event
                // don't wake up the worker thread
                monitor.removeWorkerCallbacks(monitor.updateTask);
                break;

            case "com.sampledev.smallapp.RESTART_APP": // To restart the App
                // mark the restart request
                monitor.killRequested = true;

                // in memory restart mark
                app.setRestartPending(true, false);

                monitor.finish();
                break;

            case "com.sampledev.smallapp.ADJUST_SIZE": // To set the Window size
                // Falls through so a resize also rebuilds the stat list.
                monitor.adjustWindowSize(false);
                // fall through

            case "com.sampledev.smallapp.REFRESH_IMPL":
                monitor.rebuildStatList();
                break;
        }
    }
}
