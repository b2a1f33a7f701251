/*
 * Measures transmit and receive rates in bits per second from the system-wide TrafficStats byte
 * totals, sampled at each refresh. getMaxSpeed picks a ceiling, either from settings or from the
 * active Wi-Fi link or mobile network type, and getPercent scales the current rate against it. In
 * the getters, param 2 selects receive and any other value selects transmit. The "use_b" setting
 * switches rates and ceilings from bits to bytes.
 */
package com.dalrolia.smallapp.sysmonitor.monitor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.dalrolia.smallapp.sysmonitor.R;
import com.dalrolia.smallapp.sysmonitor.setting.SettingsHelper;
import com.dalrolia.util.ColorUtils;
import com.dalrolia.util.DebugLog;

public class NetworkMonitor extends Monitor {
	private long lastTxBits = 0;
	private long lastRxBits = 0;
	private long lastSampleTime;
	private double txSpeed = 0;
	private double rxSpeed = 0;

	public NetworkMonitor(Context context) {
		super(context);

		// Saves a baseline here so that the first refresh measures only traffic since
		// construction, not the totals since boot.
		lastTxBits = TrafficStats.getTotalTxBytes() * 8;
		lastRxBits = TrafficStats.getTotalRxBytes() * 8;

		lastSampleTime = System.currentTimeMillis();
	}

	@Override
	public void refresh() {
		long rBits = TrafficStats.getTotalRxBytes() * 8;
		long tBits = TrafficStats.getTotalTxBytes() * 8;
		// The elapsed time is in seconds, so a rise of 1,000,000 bits over 2000 ms gives 500000
		// b/s.
		double deltaTime = (System.currentTimeMillis() - lastSampleTime) * 0.001;

		rxSpeed = (rBits - lastRxBits) / deltaTime;
		txSpeed = (tBits - lastTxBits) / deltaTime;

		lastTxBits = tBits;
		lastRxBits = rBits;

		lastSampleTime = System.currentTimeMillis();
	}

	@Override
	public String getValue(int param) {
		double currVal = param == 2 ? rxSpeed : txSpeed;
		DebugLog.log("Net To value: " + currVal);

		if (SettingsHelper.getPreferences(getContext()).getBoolean("use_b",
				false)) {
			currVal /= 8.0;
		}

		return String.valueOf(currVal);
	}

	@Override
	public String getTitle(int param) {
		return param == 2 ? getContext().getResources()
				.getString(R.string.txt_net_receive_title) : getContext()
				.getResources().getString(R.string.txt_net_transmit_title);
	}

	// Uses the configured maximum (in Mbit) if set, otherwise estimates it from the active connection
	public long getMaxSpeed(int param) {
		// The fallback ceiling is 209,715,200 bits/s. It is kept when the mobile network type
		// matches no case below.
		long maxSpeed = 25 * 1024 * 1024 * 8;
		String maxSpeedStr = SettingsHelper.getPreferences(getContext())
				.getString("net_max_speed", "0");
		if (!"0".equals(maxSpeedStr))
			maxSpeed = Integer.parseInt(maxSpeedStr) * 1024L * 1024;
		else {

			ConnectivityManager connManager = (ConnectivityManager) getContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiNetwork = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifiNetwork.isConnected()) {
				WifiManager wifiManager = (WifiManager) getContext()
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if (wifiInfo != null && wifiInfo.getLinkSpeed() > 0) {
					// WifiInfo.getLinkSpeed reports Mbps, and half of the link speed is taken as
					// the ceiling. An unknown link speed takes the fixed ceiling below.
					maxSpeed = wifiInfo.getLinkSpeed() * 1024L * 1024 / 2;
				} else
					maxSpeed = 252 * 1024 * 1024;
			} else {
				TelephonyManager telManager = (TelephonyManager) getContext()
						.getSystemService(Context.TELEPHONY_SERVICE);
				int conType = telManager.getNetworkType();
				DebugLog.log("Telephony Type " + conType);
				switch (conType) {
				case TelephonyManager.NETWORK_TYPE_GPRS:
					maxSpeed = 4 * (param == 2 ? 7200
							: 3600);
					break;

				case TelephonyManager.NETWORK_TYPE_EDGE:
					maxSpeed = 236800;
					break;

				case TelephonyManager.NETWORK_TYPE_UMTS:
					maxSpeed = 192000;
					break;

				case TelephonyManager.NETWORK_TYPE_EVDO_0:
					maxSpeed = 4 * (param == 2 ? 307200
							: 19000);
					break;

				case TelephonyManager.NETWORK_TYPE_EVDO_A:
					maxSpeed = 4 * (param == 2 ? 397000
							: 230000);
					break;

				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
					maxSpeed = 4 * (param == 2 ? 1706000
							: 720000);
					break;

				case TelephonyManager.NETWORK_TYPE_EVDO_B:
					maxSpeed = 4 * (param == 2 ? 1837000
							: 675000);
					break;

				case TelephonyManager.NETWORK_TYPE_LTE:
					maxSpeed = 4 * (param == 2 ? 37500000
							: 9425000);
					break;

				case TelephonyManager.NETWORK_TYPE_HSPAP:
					maxSpeed = 4 * (param == 2 ? 5250000
							: 1437000);
					break;

				case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				default:

					break;

				}
			}

		}

		// The ceiling is divided by 8 under the same setting that makes getValue divide by 8, so
		// getPercent compares values in the same unit.
		if (SettingsHelper.getPreferences(getContext()).getBoolean("use_b",
				false)) {
			maxSpeed /= 8;
		}
		return maxSpeed;
	}

	@Override
	public int getPercent(int param) {
		double maxVal = getMaxSpeed(param);
		double currVal = Double.parseDouble(getValue(param));
		int res = (int) ((currVal / maxVal) * 100);
		DebugLog.log("Net Param: " + param + " MaxVal:" + maxVal + " Currval: "
				+ currVal + " Pct: " + res);
		return res;
	}

	@Override
	public String getPercentText(int param) {
		double currVal = Double.parseDouble(getValue(param));
		boolean isByte = SettingsHelper.getPreferences(getContext())
				.getBoolean("use_b", false);
		DebugLog.log("Net To Display for param " + param + ": " + currVal + " "
				+ getValue(param));
		// The thresholds are 972.8 and 972.8 × 1024 = 996,147.2, so a value of 1,500,000 shows as
		// "1.4 Mb/s" (1,500,000 / 1,048,576 ≈ 1.43).
		if (currVal > 972.8 * 1024) {
			return String.format("%.1f", currVal / (1024 * 1024)) + " "
					+ (isByte ? "MB/s" : "Mb/s");
		} else if (currVal > 972.8) {
			return String.format("%.1f", currVal / (1024)) + " "
					+ (isByte ? "KB/s" : "Kb/s");
		} else {
			return String.format("%.0f", currVal) + " "
					+ (isByte ? "B/s" : "b/s");
		}
	}

	@Override
	public int getColor(int param) {
		int clrNormal = SettingsHelper.getPreferences(getContext())
				.getInt(param == 2 ? "mon_net_down_color" : "mon_net_up_color", 
						ColorUtils.getColor(getContext().getResources(), 
								param == 2 ? R.color.default_net_down_color : R.color.default_net_up_color));

		int trans = SettingsHelper.getPreferences(getContext()).getInt("trans_level",
				128);

		return ColorUtils.applyAlpha(trans, clrNormal);
	}

	@Override
	public void reset() {
	}

	/**
	 * Shows the last sampled cumulative totals, in bits, and not the rates.
	 */
	@Override
	public String getDetails() {
		return getContext().getResources()
				.getString(R.string.txt_net_receive_title)
				+ ":"
				+ lastRxBits
				+ "\n"
				+ getContext().getResources().getString(
						R.string.txt_net_transmit_title) + ":" + lastTxBits;
	}
}
