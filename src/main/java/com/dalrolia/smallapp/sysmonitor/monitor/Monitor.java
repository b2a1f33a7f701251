/*
 * Base for the monitors. Subclasses implement refresh to sample data and the index-based getters
 * to expose it, while the base keeps the Context they read resources and services from. After
 * release the context is null, so resource lookups such as getActivityColor must not follow it.
 */
package com.dalrolia.smallapp.sysmonitor.monitor;

import android.content.Context;

import com.dalrolia.smallapp.sysmonitor.R;
import com.dalrolia.util.ColorUtils;

public abstract class Monitor {
	private Context context = null ;
	public abstract void reset();
	protected abstract void refresh();
	public abstract String getValue(int index);
	public abstract String getTitle(int index);
	public abstract int getPercent(int index);
	public abstract String getPercentText(int index);
	public abstract int getColor(int index);
	public abstract String getDetails() ;
	public long interval = 0 ;

	protected Monitor(Context context) {
		this.context = context;
	}

	/**
	 * Calls reset first, then drops the context, so getContext returns null afterwards.
	 */
	public void release() {
		reset();
		context = null;
	}

	public int getActivityColor(int index) {
		return ColorUtils.getColor(context.getResources(), R.color.activity_color);
	}

	public int getActivityColorDark(int index) {
		return ColorUtils.getColor(context.getResources(), R.color.activity_color_dark);
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Refreshes only when the interval actually changes, and does so before storing the new value.
	 * An equal value does nothing.
	 */
	public final void setInterval(long newInterval) {
		if (newInterval != interval) {
			this.refresh();
			interval = newInterval;
		}
	}

	/**
	 * Maps an order id such as "ram" to its menu title string, and any unknown id falls back to
	 * app_name.
	 */
	public static final int getTitleRes(String id) {
		if (id.equals("cpu"))
			return R.string.txt_setting_cpu_menu;
		else if (id.equals("ram"))
			return R.string.txt_setting_mem_menu;
		else if (id.equals("net"))
			return R.string.txt_setting_net_menu;
		else if (id.equals("temp"))
			return R.string.txt_setting_temp_menu;
		else if (id.equals("stor"))
			return R.string.txt_setting_stor_menu;
		else if (id.equals("spd"))
			return R.string.txt_setting_speed_menu;
		else
			return R.string.app_name;
	}
}
