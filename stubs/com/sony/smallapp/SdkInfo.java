/*
 * Stand-in for the small-app framework's SDK version information (a host program that is not
 * rebuilt here).
 */
package com.sony.smallapp;

public final class SdkInfo {
    public static final class VERSION {
        /** The level of the framework that this stand-in plays. */
        public static final int API_LEVEL = 2;
    }
}
