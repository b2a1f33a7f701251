/*
 * Copies the battery temperature from each battery broadcast into the monitor's battTemp.
 */
package com.dalrolia.smallapp.sysmonitor.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

class TemperatureReceiver extends BroadcastReceiver {

    final TemperatureMonitor monitor;

    TemperatureReceiver(final TemperatureMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The extra is in tenths of a degree Celsius, so 315 becomes 31.5; a missing extra gives
        // 0.
        monitor.battTemp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,
                0) / 10F;
    }
}
