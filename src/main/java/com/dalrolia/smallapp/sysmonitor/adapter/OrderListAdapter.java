/*
 * Lists the monitor ids stored in the display_order_item preference in their saved order, one row
 * per id showing its title string. The constructor decodes the set once into the adapter's items.
 * getView recycles rows through an OrderViewHolder kept as the view tag.
 */
package com.dalrolia.smallapp.sysmonitor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrolia.smallapp.sysmonitor.R;
import com.dalrolia.smallapp.sysmonitor.monitor.Monitor;
import com.dalrolia.smallapp.sysmonitor.setting.SettingsHelper;

import java.util.ArrayList;
import java.util.Set;

public class OrderListAdapter extends ArrayAdapter<String> {
	
	public OrderListAdapter(Context context) {
		super(context, R.layout.row_order_setting);
	
		//Entries are "name:position"; place each name at its stored position
		String ordered[] = null;
		Set<String> set = SettingsHelper.getPreferences(
				context).getStringSet("display_order_item", SettingsHelper.DEFAULT_DISPLAY_ORDER);
		// Positions must be distinct and run from 0 to size-1. With {"cpu:1","ram:0"} the array
		// becomes ["ram","cpu"]. A gap leaves a null entry, and a position at or past the size
		// throws.
		ordered = new String[set.size()];
		for (String entry : set) {
			String[] line = entry.split(":");
			ordered[Integer.parseInt(line[1])] = line[0];
		}
		ArrayList<String> original = new ArrayList<String>();
		for (String s : ordered)
			original.add(s);

		this.addAll(original);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OrderViewHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_order_setting, parent, false);
			holder = new OrderViewHolder();
			holder.label = (TextView)convertView.findViewById(R.id.monitor_label);
			holder.handle = (ImageView)convertView.findViewById(R.id.drag_handle);
			convertView.setTag(holder);
		} else {
			holder = (OrderViewHolder)convertView.getTag();
		}
		// Items hold bare names, so parts[0] is the whole name. getTitleRes maps it to a label,
		// and unknown names map to app_name.
		String name = getItem(position);
		String[] parts = name.split(":");
		holder.label.setText(Monitor.getTitleRes(parts[0]));
		return convertView;
	}
}
