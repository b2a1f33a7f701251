package com.dalrolia.smallapp.sysmonitor;

class LayoutSaveRunnable implements Runnable {
    final SysMonitor monitor;

    LayoutSaveRunnable(SysMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        // refresh current layout
        monitor.refreshVisibleViews();
    }
}
