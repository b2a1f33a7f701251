package com.dalrolia.smallapp.sysmonitor.adapter;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Cached child views of one order row, kept as the row's tag so recycled rows skip findViewById.
 */
public class OrderViewHolder {
	public TextView label;
	public ImageView handle;
}
