/*
 * Samples /proc/stat on each refresh: it opens the file, reads it from the start line by line, and
 * closes it, keeping the text in raw for getDetails. Lines containing "cpu" feed CpuCoreStat
 * objects. The first line feeds total, and later ones feed per-core stats that are created on
 * first sight and then reused, so each keeps its own previous counters. In the Monitor getters,
 * index -1 means the total and other indexes mean a core. getCoreCount, getTotalUsage and toString
 * may refresh on their own.
 */
package com.dalrolia.smallapp.sysmonitor.monitor;

import android.content.Context;

import com.dalrolia.smallapp.sysmonitor.R;
import com.dalrolia.smallapp.sysmonitor.setting.SettingsHelper;
import com.dalrolia.util.ColorUtils;
import com.dalrolia.util.DebugLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class CpuMonitor extends Monitor {
	/**
	 * Text of the last read, cleared on each open and returned by getDetails.
	 */
	private final StringBuilder raw = new StringBuilder();
	private final CpuCoreStat total;
	private final ArrayList<CpuCoreStat> cores;
	private RandomAccessFile statFile;

	public CpuMonitor(Context context) {
		super(context);
		total = new CpuCoreStat(this);
		cores = new ArrayList<>();
		refresh();
	}

	public void reset() {
	}

	public void refresh() {
		try {
			openStat();
			readStat();
			closeStat();
		} catch(FileNotFoundException ex) {
			statFile = null;
			DebugLog.log("cannot open /proc/stat: " + ex);
		} catch(IOException ex) {
			DebugLog.log("cannot close /proc/stat: " + ex);
		}
	}

	private void openStat()throws FileNotFoundException {
		if (raw.length() >= 1) {
			raw.delete(0, raw.length());
		}
		statFile = new RandomAccessFile("/proc/stat", "r");
		raw.append("/proc/stat\n\n");
	}

	public void closeStat() throws IOException {
		if (statFile != null)
			statFile.close();
	}

	private void readStat(){
		String line;
		if (statFile != null)
			try {
				statFile.seek(0L);
				// index -1 is the aggregate "cpu" line, the following lines are the single cores
				int i = -1;
				// parseLine also runs on the final null line, which only logs. i counts every
				// line, and the cpu lines come first in /proc/stat, so core indexes match cpu0,
				// cpu1 and so on.
				do {
					line = statFile.readLine();
					raw.append(line + "\n");
					parseLine(i, line);
					i++;
				} while (line != null);

			} catch (IOException ex) {
				DebugLog.log("Ops: " + ex);
			}
	}

	private void parseLine(int i, String line) {
		if (line != null && line.length() > 0) {
			String split[] = line.split("[ ]+");
			if (split[0].indexOf("cpu") != -1)
				applyCpuStats(i, split);
		} else {
			DebugLog.log("unable to get cpu line");
		}
	}

	/**
	 * The cores list only grows: a new index appends a stat, and a known index updates its stat in
	 * place.
	 */
	private void applyCpuStats(int line, String split[]) {
		if (line == -1) {
			total.update(split);
		} else if (line < cores.size()) {
			CpuCoreStat cpuStat = cores.get(line);
			cpuStat.update(split);
		} else {
			CpuCoreStat cpuStat = new CpuCoreStat(this);
			cpuStat.update(split);
			cores.add(cpuStat);
		}
	}

	/**
	 * With 4 cores, index 2 returns core 2, index 4 maps back to core 0, and index 5 returns -1.
	 * With no cores parsed, the result is 0.
	 */
	public int getCoreUsage(int core) {
		if (cores != null) {
			int sz = cores.size();
			if (sz > 0)
				return core != sz ? (core > sz ? -1 : cores.get(core).getUsage()) : cores.get(0).getUsage();
		}
		return 0;
	}

	/**
	 * An empty core list triggers a refresh before counting, so a read that failed earlier is
	 * retried.
	 */
	public int getCoreCount() {
		if (cores.size() == 0)
			refresh();
		return cores.size();
	}

	public int getTotalUsage() {
		if (cores.size() == 0)
			refresh();
		return total != null ? total.getUsage() : 0;
	}

	public String toString() {
		refresh();
		StringBuffer sb = new StringBuffer();
		if (total != null) {
			sb.append("Cpu Total : ");
			sb.append(total.getUsage());
			sb.append("%");
		}
		if (cores != null) {
			for (int i = 0; i < cores.size(); i++) {
				CpuCoreStat cpuStat = cores.get(i);
				sb.append(" Cpu Core(" + i + ") : ");
				sb.append(cpuStat.getUsage());
				sb.append("%");
			}
		}
		return sb.toString();
	}

	@Override
	public String getValue(int index) {
		return index == -1 ? String.valueOf(getTotalUsage()) : String.valueOf(getCoreUsage(index));
	}

	@Override
	public String getTitle(int index) {
		Context ctx = getContext() ;
		return index == -1 ? ctx.getResources().getString(R.string.txt_cpu_total_title) :
			ctx.getResources().getString(R.string.txt_cpu_per_core_title, index);
	}

	@Override
	public int getPercent(int index) {
		return index == -1 ? getTotalUsage() : getCoreUsage(index);
	}

	@Override
	public String getPercentText(int index) {
		return getValue(index) + "%";
	}

	@Override
	public int getColor(int index) {
		Context ctx = getContext();
		// Index -1 uses mon_cpu_color and other indexes use mon_cpu_core_color, each defaulting to
		// a resource color. trans_level, 128 by default, then sets the alpha.
		int type = index == -1 ?
				SettingsHelper.getPreferences(ctx).getInt("mon_cpu_color", ColorUtils.getColor(ctx.getResources(), R.color.default_cpu_color)) :
					SettingsHelper.getPreferences(ctx).getInt("mon_cpu_core_color", ColorUtils.getColor(ctx.getResources(), R.color.default_cpu_core_color)) ;

		return ColorUtils.applyAlpha(SettingsHelper.getPreferences(ctx).getInt("trans_level", 128), type);

	}

	@Override
	public String getDetails() {
		return raw.toString();
	}
}
