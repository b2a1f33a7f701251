/*
 * Stand-in for the small-app framework's application manager (a host program that is not rebuilt
 * here): it starts a small app by starting its service.
 */
package com.sony.smallapp;

import android.content.Context;
import android.content.Intent;

public final class SmallApplicationManager {
    public static void startApplication(Context context, Intent intent) {
        context.startService(intent);
    }
}
