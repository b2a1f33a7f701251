/*
 * Wraps the monitor's refreshVisibleViews call as a Runnable, so the refresh can be posted or
 * scheduled.
 */
package com.dalrolia.smallapp.sysmonitor;

class ViewRefreshRunnable implements Runnable {
    final SysMonitor monitor;

    ViewRefreshRunnable(SysMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        // refresh current layout
        monitor.refreshVisibleViews();
    }
}
