package com.dalrolia.util;

import android.util.Log;

/**
 * Writes debug lines to android.util.Log under the tag given to init.
 */
public class DebugLog {
    private static String tag = "DebugLog";

    public static void init(String logTag) {
        tag = logTag;
    }

    public static void log(String message) {
        Log.d(tag, message);
    }
}
