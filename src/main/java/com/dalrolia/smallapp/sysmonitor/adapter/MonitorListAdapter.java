/*
 * Renders each MonitorItem as a square tile. Its size, label colors and font size follow the
 * black_or_white, vertical_mode and compact_mode preferences, which are read again on every
 * getView. The layout's base_progress view may be a ProgressBar or a GraphView. getView styles
 * whichever one it finds, then hands the row to MonitorItem.bindView for the item's own values.
 * Rows are recycled through a MonitorViewHolder kept as the view tag.
 */
package com.dalrolia.smallapp.sysmonitor.adapter;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrolia.smallapp.sysmonitor.R;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.Series;

import java.util.List;

public class MonitorListAdapter extends ArrayAdapter<MonitorItem> {

	private final SharedPreferences prefs;
	public static int maxProgress = 100;
	/**
	 * Used only when a new row is inflated, so setLayoutId affects rows created afterwards, while
	 * recycled rows keep their existing views.
	 */
	private int layoutId ;

	public MonitorListAdapter(Context context, int layoutId, List<MonitorItem> items) {
		super(context, layoutId, items);
		this.layoutId = layoutId;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public void setLayoutId(int layoutId) {
		this.layoutId = layoutId;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Settings are fetched on each call, so a changed preference shows as soon as the list
		// redraws.
		boolean isDark = prefs.getBoolean("black_or_white", false);
		boolean vertical = prefs.getBoolean("vertical_mode", true);
		boolean compact = prefs.getBoolean("compact_mode", false);
		Resources res = getContext().getResources();
		int itemSize = res.getDimensionPixelSize(compact?R.dimen.default_small_item_size:R.dimen.default_item_size);

		MonitorViewHolder holder = null;
		// New rows are inflated and their child views cached in the tag. Recycled rows reuse that
		// holder without further lookups.
		if (convertView == null){
			LayoutInflater inflater = (LayoutInflater)getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(layoutId, parent, false);
			holder = new MonitorViewHolder();
			holder.progressView = convertView.findViewById(R.id.base_progress);
			holder.upLabel = (TextView)convertView.findViewById(R.id.label_up);
			holder.downLabel = (TextView)convertView.findViewById(R.id.label_down);
			holder.container = (RelativeLayout)convertView.findViewById(R.id.outerContainer);
			convertView.setTag(holder);
		} else {
			holder = (MonitorViewHolder) convertView.getTag();
		}
		// Width and height both take itemSize, so every tile is square, and compact_mode picks the
		// smaller size.
		ViewGroup.LayoutParams params = holder.container.getLayoutParams();
		params.height = itemSize;
		params.width = itemSize;
		holder.container.setLayoutParams(params);
		// The shadow is the opposite of the text color: dark mode gives white text with a black
		// shadow, otherwise black text with a white one.
		holder.downLabel.setShadowLayer(3.75f, 0f, 1f, isDark?0xff000000:0xffffffff);
		holder.downLabel.setTextColor(isDark?0xffffffff:0xff000000);
		holder.downLabel.setTextSize(COMPLEX_UNIT_PX,
				getContext().getResources().getDimension(compact?R.dimen.compact_font_size:R.dimen.default_font_size));
		// Selecting the label lets it scroll when the layout gives it marquee ellipsizing.
		holder.downLabel.setSelected(true);
		holder.upLabel.setShadowLayer(3.75f, 0f, 1f, isDark?0xff000000:0xffffffff);
		holder.upLabel.setTextColor(isDark?0xffffffff:0xff000000);
		holder.upLabel.setTextSize(COMPLEX_UNIT_PX,
				getContext().getResources().getDimension(compact?R.dimen.compact_font_size:R.dimen.default_font_size));
		holder.upLabel.setSelected(true);
		if (holder.progressView instanceof ProgressBar) {
			((ProgressBar)holder.progressView).setProgress(getItem(position).value);
			// Rotation is 0 in vertical mode and 270 degrees otherwise.
			holder.progressView.setRotation(vertical?0:270);
		} else if (holder.progressView instanceof GraphView) {
			GraphView g = (GraphView)holder.progressView;
			// Legend, axis labels and grid are made invisible, and the y range is fixed to 0..100
			// to match the percent values MonitorItem appends.
			g.getLegendRenderer().setBackgroundColor(0);
			g.getLegendRenderer().setTextColor(0);
			g.getLegendRenderer().setVisible(false);
			g.getGridLabelRenderer().setHorizontalLabelsVisible(false);
			g.getGridLabelRenderer().setVerticalLabelsVisible(false);
			g.getGridLabelRenderer().setGridColor(0);
			g.getViewport().setYAxisBoundsManual(true);
			g.getViewport().setMaxY(100.0);
			g.getViewport().setMinY(0.0);
			// Clearing first matters for recycled rows, which could otherwise keep drawing another
			// item's history alongside this one.
			g.removeAllSeries();
			Series<DataPoint> series = getItem(position).getSeries();
			g.addSeries(series);
		}
		// bindView then sets the texts, background color and the graph's x window from the item.
		getItem(position).bindView(convertView);
		return convertView;
	}
}
