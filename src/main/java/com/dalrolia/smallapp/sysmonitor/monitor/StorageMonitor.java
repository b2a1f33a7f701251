/*
 * Tracks free or used space on the data directory (type 100), on primary external storage (type
 * 101), and on other volumes found in the output of the "mount" command, where any other type is
 * an index into volumePaths. The constructor registers a MountReceiver, which calls refreshMounts
 * on media events, and reset unregisters it. When the "mon_stor_label" setting is "1", values show
 * free bytes; any other setting shows used bytes.
 */
package com.dalrolia.smallapp.sysmonitor.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.dalrolia.smallapp.sysmonitor.R;
import com.dalrolia.smallapp.sysmonitor.setting.SettingsHelper;
import com.dalrolia.util.ColorUtils;
import com.dalrolia.util.DebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StorageMonitor extends Monitor {
	int tick = 0;
	private final StorageVolume dataVolume, externalVolume;
	
	/**
	 * Keyed by mount path. volumePaths gives the same paths an index order, which the type
	 * argument uses.
	 */
	private final HashMap<String, StorageVolume> mountedVolumes = new HashMap<>();
	private final ArrayList<String> volumePaths = new ArrayList<>();
	private BroadcastReceiver mountReceiver  = new MountReceiver(this);
	
	public StorageMonitor(Context context) {
		super(context);
		
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addDataScheme("file");
		context.registerReceiver(mountReceiver, filter);
		
		File dataDir = new File(Environment.getDataDirectory().getPath());
        // These two volumes are fixed at construction and are not rebuilt by refreshMounts.
        dataVolume = new StorageVolume(dataDir);
        
        File externalDir = new File(Environment.getExternalStorageDirectory().getPath());
        externalVolume = new StorageVolume(externalDir);
        
        try {
			refreshMounts(null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// Rebuilds the volume list from the "mount" output, then applies the mount/unmount intent if given
	protected void refreshMounts(Intent intent) throws IOException{
		Process runtime = Runtime.getRuntime().exec("mount");
		InputStream is = runtime.getInputStream();
		BufferedReader br = new BufferedReader(
				new InputStreamReader(is));
		
		// Both collections are rebuilt from scratch, so volumes that are gone from the mount
		// output drop out.
		mountedVolumes.clear();
		volumePaths.clear();
		
		String line;
		while ((line = br.readLine()) != null) {
			// Keeps lines that name sdcard, usb, vold or mmc, as long as they mention neither
			// "secure" nor "asec".
			if(!(line.contains("secure") || line.contains("asec")) 
					&& (line.contains("sdcard") || line.contains("usb") 
							|| line.contains("vold") || line.contains("mmc"))){
				String[] fields = line.split(" ");
				if(fields != null) {
					// The second space-separated field is taken as the path, and any escaped "\/"
					// sequences are turned back into "/".
					String volPath = fields[1].replace("\\/", "/");
					if(new File(volPath).isDirectory()){
						// Only paths that exist as directories are kept. A new StorageVolume
						// reports 0 bytes until a refresh updates it.
						mountedVolumes.put(volPath, new StorageVolume(new File(volPath)));
						volumePaths.add(volPath);
					}
				}
			}
		}
		br.close();
		runtime.destroy();
		// The broadcast's path is applied after the listing, so the event takes effect even if the
		// mount output does not show it yet.
		if(intent != null){
			if(intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)){
				DebugLog.log("StatFS: Adding From Intent " + intent.getData().getPath());
				if(new File(intent.getData().getPath()).isDirectory()){
					mountedVolumes.put(intent.getData().getPath(), new StorageVolume(new File(intent.getData().getPath())));
					volumePaths.add(intent.getData().getPath());
				}
			}
			else if(intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED) || 
					intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)){
				DebugLog.log("StatFS: Removing From Intent " + intent.getData().getPath());
				mountedVolumes.remove(intent.getData().getPath());
				volumePaths.remove(intent.getData().getPath());
			}
		}
	}

	public int getVolumeCount(){
		return mountedVolumes.size();
	}
	
	@Override
	public void refresh() {
		// Volume stats are only updated on every second call
		if(tick == 1000) tick = 0;
		tick++;
		if(tick % 2 == 0){
			DebugLog.log("StatFS updated");
			dataVolume.refresh();
			externalVolume.refresh();
			
			Iterator<Map.Entry<String, StorageVolume>> entries = mountedVolumes.entrySet().iterator();
			while (entries.hasNext()) {
			    Map.Entry<String, StorageVolume> thisEntry = entries.next();
			    thisEntry.getValue().refresh();
			}
			
		}
		
	}

	@Override
	public String getValue(int type) {
		String labelSetting = SettingsHelper.getPreferences(getContext()).getString(
				"mon_stor_label", "1");
		String res = "0";
		switch(type){
		case 101:
			res = String.valueOf(labelSetting.equals("1") ? externalVolume.availableBytes : 
				(externalVolume.totalBytes - externalVolume.availableBytes));
			break;
		case 100:
			res = String.valueOf(labelSetting.equals("1") ? dataVolume.availableBytes : 
				(dataVolume.totalBytes - dataVolume.availableBytes));
			break;
		default:
			StorageVolume stats = mountedVolumes.get(volumePaths.get(type));
			if(stats != null)
				res = String.valueOf(labelSetting.equals("1") ? stats.availableBytes : 
				(stats.totalBytes - stats.availableBytes));
		}
		
		return res;
	}

	@Override
	public String getTitle(int type) {		
		String res = null;
		switch(type){
		case 101:
			res = externalVolume.getPath();
			break;
		case 100:
			res = dataVolume.getPath();
			break;
		default:
			StorageVolume stats = mountedVolumes.get(volumePaths.get(type));
			if(stats != null)
				res = stats.getPath();
		}
		
		return res;
	}

	@Override
	public String getPercentText(int type) {
		long currVal = Long.valueOf(getValue(type));
		String labelSetting = SettingsHelper.getPreferences(getContext()).getString(
				"mon_stor_label", "1");
		String label = labelSetting.equals("1") ? "(F)" : "(U)";
		// Thresholds are 972.8 of each unit, so 5,368,709,120 bytes shows as "5.00 GB(F)".
		if(currVal > 972.8 * 1024 * 1024){
			return String.format("%.2f", 
					currVal / (1024f * 1024f * 1024f)) + " GB" + label;
		}
		else if(currVal > 972.8 * 1024){
			return String.format("%.2f", 
					currVal / (1f * 1024f * 1024f)) + " MB" + label;
		}
		if(currVal > 972.8){
			return String.format("%.2f", 
					currVal / (1024f)) + " KB" + label;
		}
		else{
			return String.format("%.2f", (float) currVal) + " B" + label;
		}
	}

	@Override
	public int getPercent(int type) {
		switch(type){
		case 101:
			// Used bytes times 100, divided by total. For example, a total of 1000 with 250
			// available gives 75. A total of 0 uses a divisor of 1, and the result is 0.
			return (int) ((externalVolume.totalBytes - externalVolume.availableBytes) * 100 / (externalVolume.totalBytes > 0 ? externalVolume.totalBytes : 1));
		case 100:
			return (int) ((dataVolume.totalBytes - dataVolume.availableBytes) * 100 / (dataVolume.totalBytes > 0 ? dataVolume.totalBytes : 1));
		default:
			StorageVolume stats = mountedVolumes.get(volumePaths.get(type));
			if(stats != null)
				return (int) ((stats.totalBytes - stats.availableBytes) * 100 / (stats.totalBytes > 0 ? stats.totalBytes : 1));
		}

		return 0;
	}

	@Override
	public int getColor(int type) {
		// Type 100 uses the app storage colour, type 101 the internal one, and every other type
		// the external one.
		int clrNormal = SettingsHelper.getPreferences(getContext()).getInt(
				type == 100? "mon_stor_app_color" : type == 101? 
						"mon_stor_int_color" : "mon_stor_ext_color", 
						ColorUtils.getColor(getContext().getResources(), 
							type == 100? R.color.default_stor_app_color : 
							type == 101? R.color.default_stor_int_color : R.color.default_stor_ext_color));

		int trans = SettingsHelper.getPreferences(getContext()).getInt(
				"trans_level", 128);

		return ColorUtils.applyAlpha(trans, clrNormal);
	}

	@Override
	public String getDetails() {
		// Returns the raw mount listing, or "No Data" if the command cannot be run or read.
		String res = "No Data";
		Process runtime;
		try {
			runtime = Runtime.getRuntime().exec("mount");
			InputStream is = runtime.getInputStream();
			BufferedReader br = new BufferedReader(
					new InputStreamReader(is));
			
			StringBuilder sb = new StringBuilder();
			
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
			br.close();
			runtime.destroy();
			
			res = sb.toString();
		} catch (IOException e) {
		}
		
		return res;
	}

	@Override
	public void reset() {
		mountedVolumes.clear();
		// Pairs with the registration in the constructor.
		getContext().unregisterReceiver(mountReceiver);
	}
	
	
}
