/*
 * Tracks used and free memory in kB. Above Jelly Bean, refresh asks ActivityManager for available
 * and total bytes. Otherwise it parses /proc/meminfo, summing MemFree, Cached and Buffers as free
 * and taking MemTotal as total. The getters report the values from the last refresh, and raw holds
 * the source text for getDetails.
 */
package com.dalrolia.smallapp.sysmonitor.monitor;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.dalrolia.smallapp.sysmonitor.R;
import com.dalrolia.smallapp.sysmonitor.setting.SettingsHelper;
import com.dalrolia.util.ColorUtils;
import com.dalrolia.util.DebugLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class MemoryMonitor extends Monitor {
	/**
	 * Both values are in kB, and on the /proc/meminfo path freeKb is built up as a sum.
	 */
	private long freeKb ;
	private long totalKb ;
	private RandomAccessFile memFile;
	private final StringBuilder raw = new StringBuilder();

	public MemoryMonitor(Context context) {
		super(context);
		freeKb = totalKb = 0;
		refresh();
	}

	public void reset() {
	}

	public void refresh() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
			((ActivityManager)getContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
			// Bytes are divided by 1024, so an availMem of 2147483648 becomes a freeKb of 2097152.
			freeKb = info.availMem / 1024L;
			totalKb = info.totalMem / 1024L;
			if (raw.length() >= 1) {
				raw.delete(0, raw.length());
			}
			raw.append("ActivityManager.getMemoryInfo\n\n");
			raw.append("Free:" + info.availMem + "\n");
			raw.append("Total:" + info.totalMem + "\n");

		} else {
			try {
				// Both are zeroed first because the read below adds to freeKb; otherwise each
				// refresh would stack on the previous total.
				freeKb = totalKb = 0;
				openMeminfo();
				readMeminfo();
				closeMeminfo();
			} catch(FileNotFoundException ex) {
				memFile = null;
				DebugLog.log("cannot open /proc/meminfo: " + ex);
			} catch(IOException ex) {
				DebugLog.log("cannot close /proc/meminfo: " + ex);
			}
		}
	}

	private void openMeminfo() throws FileNotFoundException {
		if (raw.length() >= 1) {
			raw.delete(0, raw.length());
		}
		memFile = new RandomAccessFile("/proc/meminfo", "r");
		raw.append("/proc/meminfo\n\n");
	}

	private void readMeminfo() {
		try {
			if (memFile != null) {
				memFile.seek(0L);
				String line;
				do {
					if ((line = memFile.readLine()) == null)
						break;
					raw.append(line + "\n");
					String split[] = line.split("\\s+");
					// Lines with fewer than three fields are skipped. A line like "MemFree: 123456
					// kB" splits into a name, a number and a unit.
					if (split.length >= 3) {
						DebugLog.log("Mem: " + split[0] + split[1]);
						// free memory counts free, cached and buffer pages
						if (split[0].equals("MemFree:") || split[0].equals("Cached:") || split[0].equals("Buffers:"))
							freeKb += Long.parseLong(split[1]);
						else if (split[0].equals("MemTotal:"))
							totalKb = Long.parseLong(split[1]);
					}
					DebugLog.log("Mem: Read Another Line");
				} while(true);
			}
		} catch(IOException ex) {
			DebugLog.log("Ops: " + ex);
		}
	}

	public void closeMeminfo() throws IOException {
		if (memFile != null)
			memFile.close();
	}

	@Override
	public String getValue(int index) {
		// Index 1 means free memory, and every other index means used memory, total minus free.
		return String.valueOf(index != 1 ? totalKb - freeKb : freeKb);
	}

	@Override
	public String getTitle(int index) {
		Context ctx = getContext() ;
		return ctx.getResources().getString(index != 1 ? R.string.txt_mem_used : R.string.txt_mem_free);
	}

	@Override
	public String getPercentText(int level) {
		double value = level != 1 ? (totalKb - freeKb) : freeKb;
		// The value is in kB: 500 stays "500.00 KB", 2048 becomes "2.00 MB", and 2097152 becomes
		// "2.00 GB".
		return value > 996147.2 ? String.format("%.2f", value / 1048576D) + " GB" : (value > 972.8 ? String.format("%.2f", value / 1024D) + " MB" : String.format("%.2f", value) + " KB");
	}

	@Override
	public int getPercent(int index) {
		// Always returns the used share, whatever the index: a total of 4000000 with 1000000 free
		// gives 75.
		int perc = (int)((double)(totalKb - freeKb) / (double)totalKb * 100D);
		DebugLog.log("RAM PCT: Total: " + totalKb + " Free: " + freeKb + " Pct: " + perc);
		return perc;
	}

	@Override
	public int getColor(int i) {
		Context ctx = getContext();
		int mc = SettingsHelper.getPreferences(ctx).getInt("mon_ram_color", ColorUtils.getColor(ctx.getResources(), R.color.default_ram_color));
		// The color comes from mon_ram_color, or the default RAM color resource, with alpha from
		// trans_level, 128 by default.
		return ColorUtils.applyAlpha(SettingsHelper.getPreferences(ctx).getInt("trans_level", 128), mc);
	}

	@Override
	public String getDetails() {
		return raw.toString();
	}
}
