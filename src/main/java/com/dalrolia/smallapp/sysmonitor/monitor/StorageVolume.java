/*
 * Holds a directory and a StatFs handle for it, and on refresh fills in the available and total
 * bytes. Both values are set to 0 when the path is not a directory, when StatFs could not be
 * created, or when a refresh throws. Callers read the public fields directly after calling
 * refresh.
 */
package com.dalrolia.smallapp.sysmonitor.monitor;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.StatFs;

import com.dalrolia.util.DebugLog;

import java.io.File;

public class StorageVolume {
	private final File path;
	private StatFs stats = null;
	public long availableBytes = 0, totalBytes = 0;

	public StorageVolume(File dir) {
		path = dir;
		try {
			DebugLog.log("BSF Construct: " + path.getAbsolutePath() + "Is Directory: " + path.isDirectory());
			if(path.isDirectory()){
				stats = new StatFs(path.getAbsolutePath());
			}else stats = null;
		} catch (Throwable e) {
			e.printStackTrace();
			stats = null;
		}
	}

	@SuppressLint("NewApi")
	public void refresh() {
		try {
			
			if (stats != null) {
				DebugLog.log("BSF Check is not null: " + path.getAbsolutePath());
				if(path.isDirectory()){
					stats.restat(path.getAbsolutePath());
					// API 18 and later offer byte getters. Older versions multiply block counts by
					// block size, cast to long, because 1,000,000 blocks of 4096 bytes is
					// 4,096,000,000, which is beyond the int range.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						availableBytes = stats.getAvailableBytes();
						totalBytes = stats.getTotalBytes();
					} else {
						availableBytes = stats.getAvailableBlocks() * (long) stats.getBlockSize();
					    totalBytes = stats.getBlockCount() * (long) stats.getBlockSize();
					}
				}
				else {
					availableBytes = 0;
					totalBytes = 0;
				}
			} else {
				DebugLog.log("BSF Check is null: " + path.getAbsolutePath());
				availableBytes = 0;
				totalBytes = 0;
			}
		} catch (Throwable e) {
			e.printStackTrace();
			availableBytes = 0;
			totalBytes = 0;
		}
	}

	public String getPath() {
		return path.getAbsolutePath();
	}

}
