/*
 * Runs a floating small-app window that lists system readings for CPU, network, memory, clock
 * speed, temperature and storage, with the choice of readings and the look driven by shared
 * preferences. onCreate picks a portrait or landscape layout, wires the buttons and the list, and
 * builds a separate minimized view. onStart registers the receivers, rebuilds the monitor list and
 * posts the update task to a worker; onStop undoes each of these steps. statsMap holds one Monitor
 * per key: syncStatMonitors creates and releases them, and rebuildStatList, getStatValue and
 * onDestroy read them under the instance lock. refreshVisibleViews then refreshes either the
 * minimized texts or only the list rows on screen.
 */
package com.dalrolia.smallapp.sysmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolia.util.ColorUtils;
import com.dalrolia.util.DebugLog;
import com.dalrolia.smallapp.SmallAppBase;
import com.dalrolia.smallapp.sysmonitor.adapter.MonitorItem;
import com.dalrolia.smallapp.sysmonitor.adapter.MonitorListAdapter;
import com.dalrolia.smallapp.sysmonitor.billing.BillingManager;
import com.dalrolia.smallapp.sysmonitor.receiver.ForwardingReceiver;
import com.dalrolia.smallapp.sysmonitor.setting.SettingsHelper;
import com.dalrolia.smallapp.sysmonitor.setting.activity.SysMonitorSettingActivity;
import com.dalrolia.smallapp.sysmonitor.monitor.CpuGpuMonitor;
import com.dalrolia.smallapp.sysmonitor.monitor.CpuMonitor;
import com.dalrolia.smallapp.sysmonitor.monitor.MemoryMonitor;
import com.dalrolia.smallapp.sysmonitor.monitor.Monitor;
import com.dalrolia.smallapp.sysmonitor.monitor.NetworkMonitor;
import com.dalrolia.smallapp.sysmonitor.monitor.StorageMonitor;
import com.dalrolia.smallapp.sysmonitor.monitor.TemperatureMonitor;
import org.lucasr.twowayview.TwoWayView;
import com.sony.smallapp.SdkInfo;
import com.sony.smallapp.SmallAppWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One instance handles clicks and long clicks on the three buttons, long clicks on list items, and
 * layout changes of the list.
 */
public class SysMonitor extends SmallAppBase implements View.OnClickListener
        , View.OnLayoutChangeListener, AdapterView.OnItemLongClickListener, View.OnLongClickListener {

    /**
     * Loaded once in onCreate. adjustBackground casts it to LayerDrawable and recolours its
     * background_base layer, so the resource must be a layer list holding a gradient item with
     * that id.
     */
    private Drawable backgroundDrawable;
    private ImageButton btnMinimize;
    private ImageButton btnPin;
    private ImageButton btnSetting;
    /**
     * A new receiver is created and registered in each onStart and unregistered in onStop.
     */
    private ForwardingReceiver screenReceiver;
    private TwoWayView monitorListView;
    private ImageView appIconView;
    private TextView bottomTextView;
    private TextView topTextView;

    /**
     * Registered with LocalBroadcastManager in onStart and unregistered in onStop. It is final so
     * both calls get the same instance.
     */
    private final BroadcastReceiver refreshReceiver = new SysMonitorReceiver(this);

    /**
     * Read in onDestroy. When true, the persist_on_exit restart check is skipped and app memory is
     * released directly.
     */
    boolean killRequested = false;

    /**
     * Posted to the worker in onStart and, after 500 ms, in onRestored. It is removed in onStop,
     * and in onMinimized unless the custom minimized view is on.
     */
    Runnable updateTask = new RefreshPulseRunnable(this);

    Runnable refreshViewsTask = new ViewRefreshRunnable(this);

    /**
     * Posted on the main thread when focus is lost with auto-minimize on, and removed again in
     * onFocused.
     */
    private Runnable autoMinimizeTask = new AutoMinimizeRunnable(this);

    /**
     * Posted 100 ms after each layout change of the monitor list.
     */
    final Runnable layoutChangeTask = new SaveSizeRunnable(this);
    /**
     * Keyed by "cpu", "net", "ram", "spd", "temp" and "stor". Guard every access with this
     * object's lock, because the map is changed and read from several methods here.
     */
    final HashMap<String, Monitor> statsMap = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.log("DEBUG: On Create Called API " + SdkInfo.VERSION.API_LEVEL);

        final SysMonitorApp mApp = (SysMonitorApp) getApplicationContext();
        // onDestroy may call setRestartPending(true, true). Here the first argument is reset to
        // false at startup.
        mApp.setRestartPending(false, true);
        BillingManager.start(mApp);

        // Defaults are set up before any preference is read below.
        SettingsHelper.initDefaults(mApp);

        boolean verticalMode = SettingsHelper.getPreferences(mApp)
                .getBoolean("vertical_mode", true);

        // vertical_mode defaults to true, so the portrait layout is used unless the setting is
        // turned off.
        if (!verticalMode) {
            setContentView(R.layout.landscape_layout);
        } else {
            setContentView(R.layout.portrait_layout);
        }
        DebugLog.log("DEBUG: MID Finish On Create Called API ");

        // These lookups must come after setContentView. Both layouts must contain the same view
        // ids.
        monitorListView = (TwoWayView) findViewById(R.id.rec_app_view);
        btnSetting = (ImageButton) findViewById(R.id.manage_setting);
        btnMinimize = (ImageButton) findViewById(R.id.minimize_btn);
        btnPin = (ImageButton) findViewById(R.id.pin_up_btn);
        backgroundDrawable = getResources().getDrawable(R.drawable.background);

        // The adapter starts empty. rebuildStatList fills it in onStart, and the row layout comes
        // from the graph_type preference.
        monitorListView.setAdapter(new MonitorListAdapter(this, getRowLayoutId(),
                new ArrayList<MonitorItem>()));
        monitorListView.setOnItemLongClickListener(this);
        // SINGLE choice mode lets onItemLongClick mark the pressed row as checked.
        monitorListView.setChoiceMode(TwoWayView.ChoiceMode.SINGLE);
        monitorListView.addOnLayoutChangeListener(this);

        btnSetting.setOnClickListener(this);
        // A long click on any button shows a toast with its content description.
        btnSetting.setOnLongClickListener(this);
        btnMinimize.setOnClickListener(this);
        btnMinimize.setOnLongClickListener(this);
        btnPin.setOnClickListener(this);
        btnPin.setOnLongClickListener(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        if (inflater != null) {
            // The throwaway RelativeLayout is passed only as the inflation root, with attachToRoot
            // false. This makes the root's layout attributes resolve as RelativeLayout parameters
            // without attaching the view.
            RelativeLayout dummyLayout = new RelativeLayout(this);
            View minimizeView = inflater.inflate(R.layout.minimized_view,
                    dummyLayout, false);
            // These three views are kept in fields because updateMinimizedView rewrites them while
            // the window is minimized.
            appIconView = (ImageView) minimizeView.findViewById(R.id.app_icon);
            topTextView = (TextView) minimizeView.findViewById(R.id.text_mon_top);
            bottomTextView = (TextView) minimizeView.findViewById(R.id.text_mon_bottom);
            setMinimizedView(minimizeView);
        }

        // Passing true takes the orientation from the vertical_mode preference rather than from
        // the window's current width and height.
        adjustWindowSize(true);
        adjustBackground();
        updatePinButton();
        DebugLog.log("DEBUG: Finish On Create Called API ");
    }

    @Override
    public void onClick(View view) {
        boolean soundOn = false;

        // The click sound plays only when the system setting equals 1. A missing setting reads as
        // 0, which means no sound.
        if (Settings.System.getInt(this.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 0) == 1)
            soundOn = true;

        if (soundOn) {
            view.playSoundEffect(SoundEffectConstants.CLICK);
        }

        // The clicked view is matched by identity against the three button fields.
        if (view == btnSetting) {
            Intent intent = new Intent(this, SysMonitorSettingActivity.class);
            // The settings screen opens in its own task and is kept out of the recents list.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
        } else if (view == btnMinimize) {
            SmallAppWindow windowHandle = getWindow();
            // getWindow can return null. In that case the minimize click does nothing.
            if (windowHandle != null) {
                windowHandle.setWindowState(SmallAppWindow.WindowState.MINIMIZED);
            }
        } else if (view == btnPin) {
            SharedPreferences prefs = SettingsHelper.getPreferences(getApplicationContext());
            // The pin button toggles auto_minimize_on_blur. apply() updates the in-memory
            // preferences at once, so updatePinButton below already reads the new value.
            boolean autoMin = prefs.getBoolean("auto_minimize_on_blur", false);
            prefs.edit().putBoolean("auto_minimize_on_blur", !autoMin).apply();

            // Update UI Components Manualy
            updatePinButton();
            // Tells local listeners that the auto-minimize setting changed.
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .sendBroadcast(new Intent("com.sampledev.recentapp.REFRESH_AUTO_MIN"));
        }
    }

    /**
     * Applies trans_level (default 128) and black_or_white (default false) through
     * ColorUtils.getBackgroundColor to the base layer of the shared background drawable.
     */
    final synchronized void adjustBackground() {
        DebugLog.log("ANR: adjustBackground..");
        SharedPreferences prefs = SettingsHelper.getPreferences(getApplicationContext());
        int bgTransLevel = prefs.getInt("trans_level", 128);
        boolean isLightMode = prefs.getBoolean("black_or_white", false);
        SmallAppWindow windowHandle = getWindow();
        if (windowHandle != null) {
            // The window is given the same drawable object that is recoloured just below.
            windowHandle.setBackgroundDrawable(backgroundDrawable);
        }
        if (backgroundDrawable != null) {
            LayerDrawable layerDrawable = (LayerDrawable) backgroundDrawable;
            GradientDrawable baseItem = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.background_base);
            baseItem.setColor(ColorUtils.getBackgroundColor(bgTransLevel, isLightMode));
        }
    }

    /**
     * Clears both texts and resets the icon to fill its parent. With custom_min on, it fills each
     * line from a "key:index" preference and shrinks the icon to min_logo_size, centred. With
     * updateLayout true, it also applies the background and text colours.
     */
    synchronized void updateMinimizedView(long timestamp, boolean updateLayout) {
        SharedPreferences prefs = SettingsHelper.getPreferences(getApplicationContext());
        bottomTextView.setText("");
        topTextView.setText("");
        appIconView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        boolean customMin = prefs.getBoolean("custom_min", false);
        if (customMin) {
            String textTop = prefs.getString("min_text_top", "cpu:-1");
            String textBot = prefs.getString("min_text_bottom", "net:2");
            // A value must split into exactly two parts, or that line stays blank.
            // Integer.parseInt throws if the second part is not a number. Example: the default
            // "net:2" becomes getStatValue("net", 2, timestamp).
            String[] tokenTop = textTop.split(":");
            String[] tokenBot = textBot.split(":");
            if (tokenTop.length == 2) {
                // getStatValue returns null when no monitor has that key, and TextView shows null
                // as empty text.
                topTextView.setText(getStatValue(tokenTop[0], Integer.parseInt(tokenTop[1]), timestamp));
            }
            if (tokenBot.length == 2) {
                bottomTextView.setText(getStatValue(tokenBot[0], Integer.parseInt(tokenBot[1]), timestamp));
            }
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.min_logo_size),
                    getResources().getDimensionPixelSize(R.dimen.min_logo_size));
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            appIconView.setLayoutParams(layoutParams);
        }
        if (updateLayout) {
            int bgTransLevel = prefs.getInt("trans_level", 128);
            boolean isLightMode = prefs.getBoolean("black_or_white", false);
            setWindowBackgroundColor(ColorUtils.getBackgroundColor(bgTransLevel, isLightMode));
            // black_or_white true gives white text; false gives black text.
            bottomTextView.setTextColor(isLightMode ? Color.WHITE : Color.BLACK);
            topTextView.setTextColor(isLightMode ? Color.WHITE : Color.BLACK);
        }
    }

    /**
     * With auto_minimize_on_blur on, the button shows ic_pin_up with the txt_pin_down description;
     * with it off, ic_pin_down with txt_pin_up. The description is also the text that onLongClick
     * shows as a toast.
     */
    final synchronized void updatePinButton() {
        SharedPreferences prefs = SettingsHelper.getPreferences(getApplicationContext());
        boolean autoMin = prefs.getBoolean("auto_minimize_on_blur", false);
        @SuppressWarnings("deprecation")
        Drawable btnDrawable = getResources().getDrawable(autoMin ?
                R.drawable.ic_pin_up : R.drawable.ic_pin_down);
        btnPin.setImageDrawable(btnDrawable);
        btnPin.setContentDescription(getResources().getString(autoMin ?
                R.string.txt_pin_down : R.string.txt_pin_up));
    }

    /**
     * Rewrites the window's size limits, the button sizes and the list margins from compact_mode
     * and the orientation, then applies them in a single setAttributes call.
     */
    synchronized void adjustWindowSize(boolean firstTime) {
        SmallAppWindow windowHandle = this.getWindow();
        if (windowHandle != null) {
            SmallAppWindow.Attributes attributes = windowHandle.getAttributes();
            SharedPreferences prefs = SettingsHelper.getPreferences(getApplicationContext());
            boolean compactMode = prefs.getBoolean("compact_mode", false);
            // Later calls infer the orientation from the window itself: height greater than width
            // is vertical. Equal sides count as landscape, so a 400 by 400 window takes the
            // landscape branch.
            boolean verticalMode = firstTime ? prefs.getBoolean("vertical_mode", true) :
                    attributes.height > attributes.width;
            if (!verticalMode) {
                // Landscape pins the height by setting height, maxHeight and minHeight to one
                // value, but only sets a minimum for the width.
                int height = getResources().getDimensionPixelSize(
                        compactMode ? R.dimen.compact_height_landscape : R.dimen.default_height_landscape);
                int width = getResources().getDimensionPixelSize(R.dimen.default_width_landscape);
                attributes.height = height;
                attributes.maxHeight = height;
                attributes.minHeight = height;
                attributes.minWidth = width;
                attributes.flags |= 1;
            } else {
                // Portrait pins the width the same way and only sets a minimum for the height.
                int height = getResources().getDimensionPixelSize(R.dimen.default_height_portrait);
                int width = getResources().getDimensionPixelSize(compactMode ?
                        R.dimen.compact_width_portrait : R.dimen.default_width_portrait);
                attributes.minHeight = height;
                attributes.width = width;
                attributes.maxWidth = width;
                attributes.minWidth = width;
                // In portrait, bit 1 of flags is set without compact mode and cleared with it. In
                // landscape it is always set.
                if (!compactMode) {
                    attributes.flags |= 1;
                } else {
                    attributes.flags &= ~1;
                }
            }

            // Each button becomes a square of the compact or default button size. Null buttons are
            // skipped.
            ImageButton[] buttons = new ImageButton[]{btnMinimize, btnPin, btnSetting};
            int size = getResources().getDimensionPixelSize(
                    compactMode ? R.dimen.compact_button_size : R.dimen.default_button_size);
            for (ImageButton btn : buttons) {
                if (btn != null) {
                    ViewGroup.LayoutParams layoutParams = btn.getLayoutParams();
                    layoutParams.height = size;
                    layoutParams.width = size;
                    btn.setLayoutParams(layoutParams);
                }
            }

            if (!verticalMode) {
                // This runs after the square sizing, so in landscape the settings button keeps the
                // icon-size width instead of the button size.
                int appIconWidth = getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
                if (btnSetting != null) {
                    ViewGroup.LayoutParams layoutParams = btnSetting.getLayoutParams();
                    layoutParams.width = appIconWidth;
                    btnSetting.setLayoutParams(layoutParams);
                }
            }

            if (verticalMode) {
                // Without compact mode, the platform app icon size is used as the list's top
                // margin.
                int layoutTop = getResources().getDimensionPixelSize(
                        (compactMode ? R.dimen.compact_margin_top : android.R.dimen.app_icon_size));
                int layoutBot = getResources().getDimensionPixelSize(compactMode ?
                        R.dimen.compact_margin_bottom : R.dimen.default_margin_bottom);
                RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) monitorListView.getLayoutParams();
                layoutParams.setMargins(layoutParams.leftMargin, layoutTop, layoutParams.rightMargin, layoutBot);
            } else {
                // Landscape reuses the bottom-margin dimensions as the list's right margin.
                int layoutRight = getResources().getDimensionPixelSize(
                        compactMode ? R.dimen.compact_margin_bottom : R.dimen.default_margin_bottom);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) monitorListView.getLayoutParams();
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutRight, layoutParams.bottomMargin);
            }

            // Bit 4 is set on every call, whatever the mode, just before the attributes are
            // applied.
            attributes.flags |= 4;
            windowHandle.setAttributes(attributes);
        }
    }

    private int getRowLayoutId() {
        SharedPreferences prefs = SettingsHelper.getPreferences(getApplicationContext());
        // "line" selects the graph row. "progress" or any other value gives the progress row,
        // through the initial value.
        String graphType = prefs.getString("graph_type", "progress");
        int layoutId = R.layout.row_panel_meter_progress;
        switch (graphType) {
            case "progress":
                layoutId = R.layout.row_panel_meter_progress;
                break;
            case "line":
                layoutId = R.layout.row_panel_meter_graph;
                break;
        }
        return layoutId;
    }

    /**
     * Returns null when no monitor is registered under statKey. The meaning of index is left to
     * Monitor.getPercentText. The lock keeps syncStatMonitors from removing the monitor during the
     * lookup.
     */
    public String getStatValue(String statKey, int index, long timestamp) {
        synchronized (this) {
            Monitor stat = statsMap.get(statKey);
            String value = null;
            if (stat != null) {
                value = stat.getPercentText(index);
            }
            return value;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.log("DEBUG: On Destroy called");
        final SysMonitorApp mApp = (SysMonitorApp) getApplicationContext();
        // Every monitor is released and the map is emptied under the lock, so no later reader
        // finds a released monitor.
        synchronized (this) {
            Iterator<Map.Entry<String, Monitor>> itr = statsMap.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<String, Monitor> pair = itr.next();
                DebugLog.log("IMP: Stats " + pair.getKey() + " Destroyed");
                pair.getValue().release();
            }
            statsMap.clear();
        }
        // There are three outcomes. A kill request releases app memory. Otherwise persist_on_exit
        // true marks a pending restart without releasing memory, and false releases memory.
        if (!killRequested) {
            SharedPreferences prefs = SettingsHelper.getPreferences(mApp);
            boolean autoRestart = prefs.getBoolean("persist_on_exit", false);
            if (autoRestart) {
                DebugLog.log("DEBUG: I will restart automatically :)");
                mApp.setRestartPending(true, true);
            } else {
                DebugLog.log("DEBUG: I am destroyed :(");
                mApp.releaseMemory();
            }
        } else {
            mApp.releaseMemory();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        DebugLog.log("CLK: Long Clicked");
        // The row is checked before its details open. Returning true consumes the long click.
        monitorListView.setItemChecked(position, true);
        MonitorItem item = (MonitorItem) parent.getAdapter().getItem(position);
        item.showDetails(this);
        return true;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Each layout change of the list posts the save task 100 ms later.
        postMainDelayed(layoutChangeTask, 100);
    }

    @Override
    public boolean onLongClick(View v) {
        Toast.makeText(getApplicationContext(), v.getContentDescription(), Toast.LENGTH_SHORT).show();
        // Returning false leaves the long click unconsumed after the toast is shown.
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        DebugLog.log("DEBUG: On Start Called");
        // These actions arrive only through LocalBroadcastManager. System screen-on and screen-off
        // broadcasts are not delivered that way, so a separate system receiver is registered
        // below.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sampledev.smallapp.REFRESH_ACTION");
        filter.addAction("com.sampledev.smallapp.REFRESH_BG");
        filter.addAction("com.sampledev.smallapp.ADJUST_SIZE");
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction("com.sampledev.smallapp.RESTART_APP");
        filter.addAction("com.sampledev.smallapp.REFRESH_IMPL");
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(refreshReceiver, filter);

        //Init Task
        DebugLog.log("Init Task called");
        SmallAppWindow window = getWindow();
        if (window!=null) {
            SmallAppWindow.Attributes attributes = window.getAttributes();
            // The orientation is inferred the same way as in onStop's saveWindowLength, height
            // greater than width, so the saved and restored lengths use the same key.
            SettingsHelper.restoreWindowLength(window, getApplicationContext(),
                    attributes.height > attributes.width);
        }

        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ForwardingReceiver();
        registerReceiver(screenReceiver, screenFilter);

        // The monitors and list rows are rebuilt before the update task is first posted.
        rebuildStatList();
        postToWorker(updateTask);
    }

    @Override
    public void onStop() {
        super.onStop();
        DebugLog.log("DEBUG: On Stop Called");
        final Context mAppContext = getApplicationContext();
        // The update task is removed first. Both receivers are then unregistered, matching their
        // registration in onStart; unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        removeWorkerCallbacks(updateTask);
        SmallAppWindow window = getWindow();
        if (window != null) {
            SmallAppWindow.Attributes attributes = window.getAttributes();
            SettingsHelper.saveWindowLength(window, mAppContext,
                    attributes.height > attributes.width);
        }
        LocalBroadcastManager.getInstance(mAppContext).unregisterReceiver(refreshReceiver);
        unregisterReceiver(screenReceiver);
    }

    @Override
    public void onUnfocused() {
        DebugLog.log("ANR: onWindowBlurred..");
        SharedPreferences prefs = SettingsHelper.getPreferences(getApplicationContext());
        if (prefs.getBoolean("auto_minimize_on_blur", false)) {
            // auto_minimize_delay is in seconds. The default of 3 becomes a 3000 ms delay.
            int delay = prefs.getInt("auto_minimize_delay", 3) * 1000;
            DebugLog.log("Lose Focus and Auto is On, Starting Auto Minimize after " + delay);
            postMainDelayed(autoMinimizeTask, delay);
        }
    }

    @Override
    public void onFocused() {
        // Cancels a pending auto-minimize if focus returns before the delay runs out.
        removeMainCallbacks(autoMinimizeTask);
    }

    @Override
    public void onFitStateChanged(boolean b) {

    }

    @Override
    public void onMinimized() {
        // Passing true applies the colours as well as the texts. Without custom_min both texts
        // stay empty, so the update task is stopped.
        updateMinimizedView(System.currentTimeMillis(), true);
        SharedPreferences prefs = SettingsHelper.getPreferences(getApplicationContext());
        boolean customMin = prefs.getBoolean("custom_min", false);
        if (!customMin)
            removeWorkerCallbacks(updateTask);
    }

    @Override
    public void onRestored() {
        // The update task is posted again 500 ms after the window is restored.
        postWorkerDelayed(updateTask, 500);
    }

    public void rebuildStatList() {
        // Monitors are synced first, so the switch below finds exactly the monitors the
        // preferences enable.
        syncStatMonitors();

        // The list's scroll state is saved before the adapter is cleared and restored after it is
        // refilled.
        Parcelable state = monitorListView.onSaveInstanceState();
        synchronized (this) {
            MonitorListAdapter monListAdapter = (MonitorListAdapter) monitorListView.getAdapter();
            monListAdapter.clear();
            List<MonitorItem> monList = new ArrayList<>();
            SharedPreferences prefs = SettingsHelper.getPreferences(getApplicationContext());
            // Each entry is "tag:position". For example {"net:1","cpu:0"} gives monTag
            // ["cpu","net"]. Positions must cover 0 to size-1 once each: a position outside that
            // range throws, and a gap leaves a null tag that makes the string switch throw.
            Set<String> orderedItems = prefs.getStringSet("display_order_item", SettingsHelper.DEFAULT_DISPLAY_ORDER);
            String[] monTag = new String[orderedItems.size()];
            for (String item : orderedItems) {
                String[] orderElms = item.split(":");
                monTag[Integer.parseInt(orderElms[1])] = orderElms[0];
            }

            for (String tag : monTag) {
                DebugLog.log("Process Tag Order:" + tag);
                // Each tag adds one MonitorItem per enabled option, each with its own index. cpu
                // uses -1 for the total and 0 to coreCount-1 for each core; net uses 1 for up and
                // 2 for down.
                switch (tag) {
                    case "cpu":
                        Monitor stat = statsMap.get("cpu");
                        if (stat != null) {
                            if (prefs.getBoolean("mon_cpu_all", true))
                                monList.add(new MonitorItem(stat, -1));
                            if (prefs.getBoolean("mon_cpu_core", false)) {
                                int noOfCores = ((CpuMonitor) statsMap.get("cpu")).getCoreCount();
                                for (int i = 0; i < noOfCores; i++) {
                                    monList.add(new MonitorItem(stat, i));
                                }
                            }
                        }
                        break;
                    case "net":
                        stat = statsMap.get("net");
                        if (stat != null) {
                            if (prefs.getBoolean("mon_net_up", true))
                                monList.add(new MonitorItem(stat, 1));
                            if (prefs.getBoolean("mon_net_down", true))
                                monList.add(new MonitorItem(stat, 2));
                        }
                        break;
                    case "ram":
                        stat = statsMap.get("ram");
                        if (stat != null && prefs.getBoolean("mon_ram", true)) {
                            // If mon_ram_label equals "1", the RAM item gets index 1; any other
                            // value gives index 2.
                            boolean ramPercent = prefs.getString("mon_ram_label",
                                    SettingsHelper.DEFAULT_RAM_LABEL).equals(String.valueOf(1));
                            monList.add(new MonitorItem(stat, ramPercent ? 1 : 2));
                        }
                        break;
                    case "spd":
                        stat = statsMap.get("spd");
                        if (stat != null) {
                            DebugLog.log("SPD: Stat Found spd");
                            // spd uses 1 for the CPU speed and 2 for the GPU speed. temp below
                            // uses 1 for the battery and 2 for the CPU.
                            if (prefs.getBoolean("mon_cpu_speed", true)) {
                                DebugLog.log("SPD: Add CPU spd");
                                monList.add(new MonitorItem(stat, 1));
                            }
                            if (prefs.getBoolean("mon_gpu_speed", false)) {
                                DebugLog.log("SPD: Add GPU spd");
                                monList.add(new MonitorItem(stat, 2));
                            }
                        }
                        break;
                    case "temp":
                        stat = statsMap.get("temp");
                        if (stat != null) {
                            if (prefs.getBoolean("mon_temp_batt", true)) {
                                monList.add(new MonitorItem(stat, 1));
                            }
                            if (prefs.getBoolean("mon_temp_cpu", false)) {
                                monList.add(new MonitorItem(stat, 2));
                            }
                        }
                        break;
                    case "stor":
                        stat = statsMap.get("stor");
                        if (stat != null) {
                            if (prefs.getBoolean("mon_stor_app", true)) {
                                // Storage uses 100 for the app item, 101 for internal, and 0 to
                                // volumeCount-1 for each external volume.
                                monList.add(new MonitorItem(stat, 100));
                            }
                            if (prefs.getBoolean("mon_stor_int", true)) {
                                monList.add(new MonitorItem(stat, 101));
                            }
                            if (prefs.getBoolean("mon_stor_ext", true)) {
                                int noOfVolume = ((StorageMonitor) statsMap.get("stor")).getVolumeCount();
                                for (int i = 0; i < noOfVolume; i++) {
                                    monList.add(new MonitorItem(stat, i));
                                }
                            }
                        }
                        break;
                }
            }

            // The row layout is read again so a graph_type change takes effect. The adapter is
            // then set again and notified.
            monListAdapter.addAll(monList);
            monListAdapter.setLayoutId(getRowLayoutId());
            monitorListView.setAdapter(monListAdapter);
            monListAdapter.notifyDataSetChanged();
        }
        // The scroll position is restored after the lock is released, once the new rows are in
        // place.
        monitorListView.onRestoreInstanceState(state);
    }

    public void syncStatMonitors() {
        synchronized (this) {
            SharedPreferences prefs = SettingsHelper.getPreferences(getApplicationContext());
            // The defaults match updateMinimizedView, so a minimized line keeps its monitor alive.
            // Example: with both CPU list options off, custom_min on and top text "cpu:-1", the
            // cpu monitor is kept.
            String minTop = prefs.getString("min_text_top", "cpu:-1");
            String minBot = prefs.getString("min_text_bottom", "net:2");
            boolean customMin = prefs.getBoolean("custom_min", false);

            // A monitor is kept while any list option uses it or a custom minimized line starts
            // with its key. An existing instance is reused rather than recreated, and one no longer
            // used is released.
            if (prefs.getBoolean("mon_cpu_all", true)
                    || prefs.getBoolean("mon_cpu_core", false)
                    || (customMin && (minTop.startsWith("cpu") || minBot.startsWith("cpu")))) {
                if (!statsMap.containsKey("cpu")) {
                    statsMap.put("cpu", new CpuMonitor(this));
                }
            } else if (statsMap.containsKey("cpu")) {
                // remove returns the dropped monitor, which is released at once.
                statsMap.remove("cpu").release();
            }
            if (prefs.getBoolean("mon_net_down", true)
                    || prefs.getBoolean("mon_net_up", true)
                    || (customMin && (minTop.startsWith("net") || minBot.startsWith("net")))) {
                if (!statsMap.containsKey("net")) {
                    statsMap.put("net", new NetworkMonitor(this));
                }
            } else if (statsMap.containsKey("net")) {
                statsMap.remove("net").release();
            }
            if (prefs.getBoolean("mon_ram", true)
                    || (customMin && (minTop.startsWith("ram") || minBot.startsWith("ram")))) {
                if (!statsMap.containsKey("ram")) {
                    statsMap.put("ram", new MemoryMonitor(this));
                }
            } else if (statsMap.containsKey("ram")) {
                statsMap.remove("ram").release();
            }
            if (prefs.getBoolean("mon_cpu_speed", true)
                    || prefs.getBoolean("mon_gpu_speed", false)
                    || (customMin && (minTop.startsWith("spd") || minBot.startsWith("spd")))) {
                DebugLog.log("SPD: Add Stat spd");
                if (!statsMap.containsKey("spd")) {
                    statsMap.put("spd", new CpuGpuMonitor(this));
                    DebugLog.log("SPD: Add Stat Finish spd");
                }
            } else if (statsMap.containsKey("spd")) {
                DebugLog.log("SPD: Delete Stat spd");
                statsMap.remove("spd").release();
            }
            if (prefs.getBoolean("mon_temp_batt", true)
                    || prefs.getBoolean("mon_temp_cpu", false)
                    || (customMin && (minTop.startsWith("temp") || minBot.startsWith("temp")))) {
                if (!statsMap.containsKey("temp")) {
                    statsMap.put("temp", new TemperatureMonitor(this));
                }
            } else if (statsMap.containsKey("temp")) {
                statsMap.remove("temp").release();
            }
            if (prefs.getBoolean("mon_stor_app", true)
                    || prefs.getBoolean("mon_stor_int", true)
                    || prefs.getBoolean("mon_stor_ext", true)
                    || (customMin && (minTop.startsWith("stor") || minBot.startsWith("stor")))) {
                if (!statsMap.containsKey("stor")) {
                    statsMap.put("stor", new StorageMonitor(this));
                }
            } else if (statsMap.containsKey("stor")) {
                statsMap.remove("stor").release();
            }
            DebugLog.log("STAT COUNT: " + statsMap.size());
        }
    }

    /**
     * When minimized, only the custom minimized texts are refreshed, without colour changes; with
     * custom_min off, nothing is refreshed. Otherwise each visible row's item is updated and
     * rebound to its on-screen child.
     */
    final void refreshVisibleViews() {
        synchronized (this) {
            long currentTimestamp = System.currentTimeMillis();
            synchronized (this) {
                if (isMinimized()) {
                    SharedPreferences prefs = SettingsHelper.getPreferences(getApplicationContext());
                    boolean customMin = prefs.getBoolean("custom_min", false);
                    if (customMin) {
                        this.updateMinimizedView(currentTimestamp, false);
                    }
                } else {
                    int startIndex = monitorListView.getFirstVisiblePosition();
                    int endIndex = monitorListView.getLastVisiblePosition();
                    DebugLog.log("SysMonitor: Updating Views from " + startIndex + " to " + endIndex);
                    // The loop also stops at the adapter count. Child index i - startIndex maps a
                    // list position to its view: with first 3 and last 6, children 0 to 3 are
                    // rebound.
                    for (int i = startIndex; i <= endIndex && i < monitorListView.getAdapter().getCount(); i++) {
                        MonitorItem item = (MonitorItem) monitorListView.getAdapter().getItem(i);
                        if (item != null) {
                            item.update();
                            item.bindView(monitorListView.getChildAt(i - startIndex));
                        }
                    }
                }
            }
        }
    }
}
