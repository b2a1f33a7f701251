/*
 * Caches a monitor row's child views so recycled rows skip repeated findViewById lookups.
 */
package com.dalrolia.smallapp.sysmonitor.adapter;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MonitorViewHolder {
	public View progressView;
	public TextView downLabel;
	public TextView upLabel;
	public RelativeLayout container;
}
