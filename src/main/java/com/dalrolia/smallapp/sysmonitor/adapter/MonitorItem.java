/*
 * Wraps one index of a Monitor as a list tile. update pulls the percent, both labels and the color
 * from the monitor, and appends the percent as a point to a line series. bindView pushes those
 * cached values into a recycled row that carries a MonitorViewHolder as its tag. The series is the
 * object the adapter attaches to a GraphView, so each append moves the graph, while bindView only
 * shifts its visible x window. showDetails opens a dialog showing the monitor's details text.
 */
package com.dalrolia.smallapp.sysmonitor.adapter;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrolia.smallapp.sysmonitor.R;
import com.dalrolia.smallapp.sysmonitor.monitor.Monitor;
import com.dalrolia.smallapp.sysmonitor.setting.SettingsHelper;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.Series;

public class MonitorItem {
	public String downText;
	public String upText;
	private final Monitor source;
	private int index;
	public int value;
	private int color;
	public String subtitle;
	/**
	 * X coordinate for the next graph point. update increments it before appending, so the point
	 * added from the constructor lands at x = 11.
	 */
	public long counter = 10;
	private LineGraphSeries<DataPoint> series ;

	public MonitorItem(Monitor source, int index) {
		this.index = index;
		this.source = source;
		series = new LineGraphSeries<>();
		series.setColor(source.getActivityColor(0));
		series.setDrawBackground(true);
		series.setBackgroundColor(source.getActivityColorDark(0));
		series.setThickness(8);
		update();
	}

	public Series<DataPoint> getSeries() {
		return this.series;
	}

	public void update() {
		this.value = source.getPercent(index);
		this.upText = source.getTitle(index);
		this.downText = source.getPercentText(index);
		this.subtitle = source.getValue(index);
		this.color = source.getColor(index);
		counter++;
		if (counter == Double.MAX_VALUE) {
			counter = 10;
			series = new LineGraphSeries<>();
			series.setColor(source.getActivityColor(0));
			series.setDrawBackground(true);
			series.setBackgroundColor(source.getActivityColorDark(0));
			series.setThickness(8);
		}
		// With scrollToEnd true and a limit of 50, appendData drops the oldest points, so the
		// series holds only the most recent 50 samples.
		series.appendData(new DataPoint(counter, value), true, 50);
	}

	public void bindView(View v) {
		// The view must come from MonitorListAdapter.getView, which stores the holder as the tag
		// before calling this.
		MonitorViewHolder holder = (MonitorViewHolder)v.getTag();
		holder.downLabel.setText(this.downText);
		holder.upLabel.setText(this.upText);
		holder.container.setBackgroundColor(this.color);
		if (holder.progressView instanceof ProgressBar) {
			ProgressBar p = (ProgressBar)holder.progressView;
			// Animates from the bar's current progress to the new value over the smooth_time
			// preference, 500 ms by default. When the two already match, the progress is set
			// directly.
			if (p.getProgress() != value) {
				ObjectAnimator progressAnimator = ObjectAnimator.ofInt(holder.progressView,
						"progress", p.getProgress(), value);
				Context ctx = v.getContext().getApplicationContext();
				progressAnimator.setDuration(SettingsHelper.getPreferences(ctx).getInt("smooth_time", 500));
				progressAnimator.start();
			} else {
				p.setProgress(value);
			}
		} else if (holder.progressView instanceof GraphView) {
			GraphView g = (GraphView)holder.progressView;
			g.getViewport().setXAxisBoundsManual(true);
			// Shows about the last ten steps. With counter 60 the window runs from 50 to 60.1, and
			// the extra 0.1 keeps the newest point off the right edge.
			g.getViewport().setMaxX(counter + 0.1);
			g.getViewport().setMinX(counter - 10);
		}
	}

	public void showDetails(Context ctx) {
		AlertDialog ad = new AlertDialog.Builder(ctx)
        .setTitle(source.getTitle(index))
        .setMessage(source.getDetails())
        .setPositiveButton(android.R.string.yes, new ItemDialogListener(this))
        .setIcon(R.drawable.ic_launcher)
        .show();
		// Looked up after show(), once the dialog has built its message view, and sized in pixels
		// from dialog_font_size.
		TextView tv = (TextView)ad.findViewById(android.R.id.message);
		tv.setTextSize(COMPLEX_UNIT_PX,
				ctx.getResources().getDimensionPixelSize(R.dimen.dialog_font_size));
	}
}
