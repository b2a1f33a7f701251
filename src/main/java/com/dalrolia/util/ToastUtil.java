/*
 * Shows toasts but drops any that would overlap the one still on screen, using one shared end
 * time.
 */
package com.dalrolia.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    /**
     * Epoch time in milliseconds until which new toasts are dropped; 0 lets the first toast
     * through.
     */
    private static long lastToastTime = 0;

    public static void showToastResource(Context context, int resourceId, int length) {
        showToast(context, context.getResources().getString(resourceId), length);
    }

    /**
     * Estimates a long toast at 3500 ms and a short one at 2000 ms, and silently drops any call
     * made before the last toast's end time. For example, a short toast shown at time t blocks all
     * others until t+2000.
     */
    public static void showToast(Context context, CharSequence text, int length) {
        // calculate length in milliseconds
        int durationMs = (Toast.LENGTH_LONG == length)
                            ? 2000 + (int)(1.5 * 1000)
                            : 2000;

        // add the overhead to prevent overlap
        if (lastToastTime < System.currentTimeMillis()) {
            Toast.makeText(context, text, length).show();
            lastToastTime = durationMs + System.currentTimeMillis();
        }
    }
}
