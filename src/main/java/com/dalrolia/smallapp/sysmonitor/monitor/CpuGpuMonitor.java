/*
 * Reports the current CPU frequency and GPU clock as a share of their maxima, read from sysfs text
 * files. The constructor probes each candidate GPU path once and keeps the first one that opens,
 * and the CPU path is fixed; refresh then opens these paths, reads them and closes them again. CPU
 * speed is worked out by comparing per-frequency residency times with those saved from the
 * previous refresh, so each reading depends on the one before. In the getters, param 2 selects the
 * GPU and any other value selects the CPU.
 */
package com.dalrolia.smallapp.sysmonitor.monitor;

import android.content.Context;
import android.util.SparseIntArray;

import com.dalrolia.smallapp.sysmonitor.R;
import com.dalrolia.smallapp.sysmonitor.setting.SettingsHelper;
import com.dalrolia.util.ColorUtils;
import com.dalrolia.util.DebugLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CpuGpuMonitor extends Monitor {
	/**
	 * Candidate files for the current GPU clock, tried in this order; the first one that opens
	 * wins.
	 */
	private static final String gpuClockPaths[] = {
			"/sys/devices/platform/kgsl-3d0.0/kgsl/kgsl-3d0/gpuclk",
			"/sys/class/kgsl/kgsl-3d0/gpuclk",
			"/sys/devices/platform/gpusysfs/gpu_clock",
			"/sys/devices/platform/mali.0/clock",
			"/sys/devices/fdb00000.qcom,kgsl-3d0/kgsl/kgsl-3d0/gpuclk",
			"/sys/devices/soc.0/1c00000.qcom,kgsl-3d0/kgsl/kgsl-3d0/gpuclk" };

	/**
	 * Candidate files for the maximum GPU clock, tried in order like the list above.
	 */
	private static final String gpuMaxClockPaths[] = {
			"/sys/devices/platform/gpusysfs/gpu_max_clock",
			"/sys/class/kgsl/kgsl-3d0/devfreq/max_freq",
			"/sys/devices/platform/kgsl-3d0.0/kgsl/kgsl-3d0/max_gpuclk",
			"/sys/class/kgsl/kgsl-3d0/max_gpuclk",
			"/sys/devices/platform/mali.0/dvfs_table",
			"/sys/devices/fdb00000.qcom,kgsl-3d0/kgsl/kgsl-3d0/max_gpuclk",
			"/sys/devices/soc.0/1c00000.qcom,kgsl-3d0/kgsl/kgsl-3d0/max_gpuclk" };

	private RandomAccessFile cpuStateFile;
	private RandomAccessFile gpuClockFile;
	private RandomAccessFile gpuMaxFile;

	private long cpuSpeed = 0;
	private long maxCpuSpeed = 0;

	private long gpuSpeed = 0;
	private long maxGpuSpeed = 0;
	/**
	 * Maps each CPU frequency to the residency time seen at the last refresh, so the next refresh
	 * can compute how much time each frequency gained since then.
	 */
	final private SparseIntArray cpuStateTimes = new SparseIntArray();

	/**
	 * Both builders are cleared and rebuilt on every refresh and joined by getDetails.
	 */
	private final StringBuilder cpuInfo = new StringBuilder();
	private final StringBuilder gpuInfo = new StringBuilder();
	private final String cpuStatePath;
	private final String gpuPath;
	private final String gpuMaxPath;

	public CpuGpuMonitor(Context context) {
		super(context);

		cpuStatePath = "/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state";

		// GPU
		String path = null;
		// Each path is only opened and closed here to test that it can be read. If no path opens,
		// gpuPath stays null and GPU reading is skipped on every later refresh.
		for (String p : gpuClockPaths) {
			try {
				new RandomAccessFile(p, "r").close();
				path = p;
				DebugLog.log("GPU can be read at" + path);
				break;
			}

			catch (IOException e) {
				DebugLog.log("GPU can't be read at" + p);
			}
		}
		gpuPath = path;

		path = null;
		for (String p : gpuMaxClockPaths) {
			try {
				new RandomAccessFile(p, "r").close();
				path = p;
				DebugLog.log("Max GPU can be read at" + path);
				break;
			}

			catch (IOException e) {
				DebugLog.log("Max GPU can't be read at" + p);
			}

		}
		gpuMaxPath = path;
		// Reads once at construction so the first values are ready, and so the residency times get
		// their first saved set.
		refresh();
	}

	@Override
	public void refresh() {
		// All files are reopened and closed on every refresh, so each read sees current sysfs
		// content. Any open failure skips reading for this call, and the files opened so far are
		// closed all the same.
		try {
			try {
				openFiles();
				readValues();
			} finally {
				closeFiles();
			}
		} catch (FileNotFoundException e) {
			cpuStateFile = null;
			DebugLog.log("cannot open /sys/devices/system/cpu/: " + e);
		} catch (IOException e) {
			DebugLog.log("cannot close /sys/devices/system/cpu/: " + e);
		}

	}

	/**
	 * Clears both text buffers and starts each one with the path it reads. The CPU file is opened
	 * first, so if it is missing the exception is thrown before either GPU file is opened.
	 */
	private void openFiles() throws FileNotFoundException {
		cpuInfo.delete(0, cpuInfo.length());
		if (cpuStatePath != null) {
			cpuStateFile = new RandomAccessFile(cpuStatePath, "r");
			cpuInfo.append(cpuStatePath + "\n\n");
		}
		gpuInfo.delete(0, gpuInfo.length());
		if (gpuPath != null) {

			gpuClockFile = new RandomAccessFile(gpuPath, "r");
			gpuInfo.append(gpuPath + "\n\n");

		}
		if (gpuMaxPath != null) {
			gpuMaxFile = new RandomAccessFile(gpuMaxPath, "r");
			gpuInfo.append(gpuMaxPath + "\n\n");
		}
	}

	public void closeFiles() throws IOException {
		if (cpuStateFile != null) {
			cpuStateFile.close();
		}
		if (gpuClockFile != null) {
			gpuClockFile.close();
		}
		if (gpuMaxFile != null) {
			gpuMaxFile.close();
		}

	}

	private void readValues() {
		String line;
		// Each time_in_state line is taken as a frequency followed by a cumulative time. The
		// frequency whose time grew most since the last refresh becomes cpuSpeed. For example,
		// with saved times 300000→100 and 600000→50 and new times 110 and 90, the deltas are 10
		// and 40, so 600000 is chosen. Because the test is >=, a tie goes to the later line.
		if (cpuStateFile != null) {
			try {
				cpuStateFile.seek(0);
				// read until the end of the file
				int freq = 0;
				int maxDelta = 0;
				while ((line = cpuStateFile.readLine()) != null) {
					cpuInfo.append(line + "\n");
					String[] arr = line.split("\\s+");// split line on spaces

					if (arr.length >= 2) {
						int f = Integer.parseInt(arr[0]);
						int newTime = Integer.parseInt(arr[1]);
						// A frequency not seen before reads as 0 from SparseIntArray, so on the
						// first refresh the delta is the whole accumulated time.
						int delta = newTime - cpuStateTimes.get(f);

						if (delta >= maxDelta) {
							maxDelta = delta;
							freq = f;
						}
						DebugLog.log("CPU SPEED LINE: " + line + " Delta:"
								+ delta);
						cpuStateTimes.put(f, newTime);
					}
				}

				cpuSpeed = freq;
				// SparseIntArray keeps its keys in ascending order, so the last key is the highest
				// frequency listed.
				maxCpuSpeed = cpuStateTimes
						.keyAt(cpuStateTimes.size() - 1);
			} catch (IOException e) {
				DebugLog.log("Ops: " + e);
			}
		}

		if (gpuClockFile != null) {
			try {
				gpuClockFile.seek(0);
				line = gpuClockFile.readLine();
				// Reset first so that an empty file reads as 0 and not as the previous clock.
				gpuSpeed = 0;
				if (line != null) {
					gpuSpeed = Long.parseLong(line);
				}
				gpuInfo.append(line + "\n");
			} catch (IOException e) {
				DebugLog.log("Ops: " + e);
			}

		}

		// The current GPU clock has to be read before this block, because the fallback below
		// copies gpuSpeed.
		if (gpuMaxFile != null) {
			try {
				gpuMaxFile.seek(0);
				line = gpuMaxFile.readLine();
				// If the max file is empty or holds no single number (such as a DVFS table), the
				// maximum falls back to the current clock.
				maxGpuSpeed = gpuSpeed;
				if (line != null) {
					maxGpuSpeed = Long.parseLong(line);
				}

				gpuInfo.append(line + "\n");
			} catch (IOException | NumberFormatException e) {
				DebugLog.log("Ops: " + e);
			}

		}

	}

	@Override
	public String getValue(int param) {
		long speed = param == 2 ? gpuSpeed : cpuSpeed;
		return String.valueOf(speed);
	}

	@Override
	public String getTitle(int param) {
		return param == 2 ? getContext().getResources()
				.getString(R.string.txt_gpu_speed) : getContext()
				.getResources().getString(R.string.txt_cpu_speed);
	}

	@Override
	public String getPercentText(int param) {
		double currVal = param == 2 ? gpuSpeed : cpuSpeed;
		// CPU values are divided by 1000 and GPU values by 1,000,000 to give MHz, so a CPU value
		// of 1500000 shows as "1500.0 Mhz".
		return currVal / (param == 2 ? 1000000 : 1000) + " Mhz";
	}

	@Override
	public int getPercent(int param) {
		double maxVal = param == 2 ? maxGpuSpeed : maxCpuSpeed;
		double currVal = param == 2 ? gpuSpeed : cpuSpeed;
		// For example, 600000 against a maximum of 1200000 gives 50.
		return (int) ((currVal / maxVal) * 100);
	}

	@Override
	public int getColor(int param) {
		Context ctx = getContext();
		// Takes the user's colour setting, falling back to the resource default, and then applies
		// the shared transparency level, which defaults to 128.
		int clrNormal = SettingsHelper.getPreferences(ctx).getInt(
				param == 2 ? "mon_gpu_speed_color" : "mon_cpu_speed_color",
				ColorUtils.getColor(ctx.getResources(), 
							param == 2 ? R.color.default_gpu_color : R.color.default_cpu_color));

		int trans = SettingsHelper.getPreferences(ctx).getInt("trans_level",
				128);

		return ColorUtils.applyAlpha(trans, clrNormal);
	}

	@Override
	public void reset() {

	}

	@Override
	public String getDetails() {
		// The CPU text, then the GPU text, both as the last refresh read them.
		return cpuInfo.toString() + gpuInfo;
	}

}
