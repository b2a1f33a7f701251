package com.dalrolia.smallapp.sysmonitor;

// minimize routine
class MonitorTickRunnable implements Runnable {
    final SysMonitor monitor;

    MonitorTickRunnable(SysMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        // minimize does nothing when no window exists.
        monitor.minimize();
    }
}
