/*
 * Turns the cumulative tick counters of one /proc/stat cpu line into a usage percent for the
 * interval between two updates. It keeps the previous totals for the next difference.
 */
package com.dalrolia.smallapp.sysmonitor.monitor;

import com.dalrolia.util.DebugLog;

public class CpuCoreStat {
	private int usage;
	private long prevTotal;
	private long prevIdle;
	final CpuMonitor owner;

	public CpuCoreStat(CpuMonitor owner) {
		this.owner = owner;
		this.usage = 0 ;
		prevIdle = prevTotal = 0;
	}

	final int getUsage() {
		return usage;
	}

	public void update(String split[]) {
		// idle time plus iowait
		long idle = Long.parseLong(split[4], 10) + Long.parseLong(split[5], 10);
		// Total adds the user, nice, system, irq, softirq and steal fields to the idle sum.
		long total = Long.parseLong(split[1], 10) + Long.parseLong(split[2], 10)
					+ Long.parseLong(split[3], 10)
					+ Long.parseLong(split[6], 10)
					+ Long.parseLong(split[7], 10)
					+ Long.parseLong(split[8], 10)
					+ idle;
		long diffTotal = total - prevTotal;
		long diffIdle = idle - prevIdle ;
		// If total rose 200 and idle rose 50, usage = 150*100/200 = 75. A zero difference gives 0,
		// and the first call measures from zero counters.
		usage = (int)(diffTotal != 0 ? ((diffTotal-diffIdle) * 100)/diffTotal : 0);
		prevTotal = total;
		prevIdle = idle;

		DebugLog.log(split[0] + " total=" + total + "; idle=" + idle + "; usage=" + usage);
	}
}
