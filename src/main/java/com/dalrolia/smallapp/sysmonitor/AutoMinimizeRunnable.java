/*
 * Runnable that minimizes the given SysMonitor window when run, so minimizing can be posted or
 * cancelled as one task object.
 */
package com.dalrolia.smallapp.sysmonitor;

// minimize routine
class AutoMinimizeRunnable implements Runnable {
    final SysMonitor monitor;

    AutoMinimizeRunnable(SysMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        monitor.minimize();
    }
}
