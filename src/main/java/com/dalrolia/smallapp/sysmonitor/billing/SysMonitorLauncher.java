/*
 * Starts the SysMonitor window as a small application, but only when the small-app SDK reports an
 * API level above 1; on lower levels the call does nothing.
 */
package com.dalrolia.smallapp.sysmonitor.billing;

import android.content.Context;
import android.content.Intent;

import com.dalrolia.smallapp.sysmonitor.SysMonitor;
import com.sony.smallapp.SdkInfo;
import com.sony.smallapp.SmallApplicationManager;

public class SysMonitorLauncher {
    public static void launch(final Context context) {
        if (SdkInfo.VERSION.API_LEVEL > 1) {
            final Intent appIntent = new Intent(context, SysMonitor.class);
            SmallApplicationManager.startApplication(context, appIntent);
        }
    }
}
