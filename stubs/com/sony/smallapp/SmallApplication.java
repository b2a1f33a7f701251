/*
 * Stand-in for the small-app framework's application class (a host program that is not rebuilt
 * here). A small app is a service that owns one floating window: it gets the window on create,
 * is shown and told onStart when started, and is told onStop when it finishes.
 */
package com.sony.smallapp;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;

public abstract class SmallApplication extends Service {
    private SmallAppWindow window;
    private boolean shown;

    @Override
    public void onCreate() {
        super.onCreate();
        window = new SmallAppWindow(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!shown) {
            shown = true;
            window.show();
            onStart();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public SmallAppWindow getWindow() {
        return window;
    }

    public void setContentView(int layoutResourceId) {
        window.setContentView(LayoutInflater.from(this).inflate(layoutResourceId, window.frame, false));
    }

    public View findViewById(int id) {
        return window.frame.findViewById(id);
    }

    public void setMinimizedView(View minimizedView) {
        window.setMinimizedView(minimizedView);
    }

    public void setMinimizedView(int layoutResourceId) {
        setMinimizedView(LayoutInflater.from(this).inflate(layoutResourceId, window.frame, false));
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public boolean onSmallAppConfigurationChanged(Configuration newConfig) {
        return true;
    }

    /** Closes the window and ends the service. */
    public void finish() {
        if (shown) {
            shown = false;
            onStop();
            window.hide();
        }
        stopSelf();
    }
}
