/*
 * Saves the monitor window's current size through SettingsHelper, passing as a flag whether the
 * window is taller than it is wide.
 */
package com.dalrolia.smallapp.sysmonitor;

import com.dalrolia.util.DebugLog;
import com.dalrolia.smallapp.sysmonitor.setting.SettingsHelper;
import com.sony.smallapp.SmallAppWindow;

class SaveSizeRunnable implements Runnable {
    final SysMonitor monitor;

    SaveSizeRunnable(SysMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        DebugLog.log("Size is saved");

        SmallAppWindow window = monitor.getWindow();
        if (null != window) {
            SmallAppWindow.Attributes attrs = window.getAttributes();
            // Equal width and height count as not taller.
            SettingsHelper.saveWindowLength(window, monitor.getApplicationContext(), attrs.height > attrs.width);
        }
    }
}
