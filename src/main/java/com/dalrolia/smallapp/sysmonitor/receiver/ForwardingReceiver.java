package com.dalrolia.smallapp.sysmonitor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Receives broadcasts and forwards them to all listeners.
 */
public class ForwardingReceiver extends BroadcastReceiver {

    /**
     * Receives broadcasts and forwards them to all listeners.
     * 
     * @param context the application's context
     * @param intent the intent being received
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Forward the event to local listeners
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
