/*
 * Listens for storage mount, unmount and eject broadcasts. On each one it asks the owning
 * StorageMonitor to rebuild its volume list, then sends a local refresh broadcast so listeners can
 * redraw.
 */
package com.dalrolia.smallapp.sysmonitor.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dalrolia.util.DebugLog;

import java.io.IOException;

class MountReceiver extends BroadcastReceiver {

	final StorageMonitor monitor;

	MountReceiver(StorageMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			DebugLog.log("Mounting Command Received: " + intent.getAction());
			// An IOException from running the mount listing stops the refresh broadcast from being
			// sent for this event.
			monitor.refreshMounts(intent);
			LocalBroadcastManager.getInstance(monitor.getContext()).sendBroadcast(
					new Intent("com.sampledev.smallapp.REFRESH_IMPL"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
