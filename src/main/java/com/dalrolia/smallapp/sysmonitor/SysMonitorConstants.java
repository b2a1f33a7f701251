/*
 * Empty final class with no fields or methods.
 */
package com.dalrolia.smallapp.sysmonitor;

public final class SysMonitorConstants {
}
