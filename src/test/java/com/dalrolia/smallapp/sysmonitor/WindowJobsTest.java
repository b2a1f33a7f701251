/*
 * Robolectric tests of the floating window, SysMonitor, run as a service. They cover how it opens
 * from stored settings, refreshes its monitors on a timer, and reacts to its buttons, to focus,
 * and to screen and storage broadcasts. They also check how it saves its length and how
 * SmallAppBase turns window events into hooks. Its static helpers serve the other test classes
 * too: host and start create the service, run advances the host's clock, and tiles, item, titles
 * and text read the tile list. Settings are committed before start so the window opens with them.
 */
package com.dalrolia.smallapp.sysmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrolia.smallapp.SmallAppBase;
import com.dalrolia.smallapp.sysmonitor.adapter.MonitorItem;
import com.dalrolia.smallapp.sysmonitor.setting.SettingsHelper;
import com.dalrolia.util.ColorUtils;
import com.jjoe64.graphview.GraphView;
import com.sony.smallapp.SmallAppWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WindowJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = SettingsHelper.getPreferences(app);

    /** LocalBroadcastManager keeps one instance a process, and each test has a new application. */
    static void forgetLocalReceivers() {
        // Clearing the static mInstance means the next getInstance builds a manager for the
        // current application, with no receivers from earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @Before
    public void setUp() {
        forgetLocalReceivers();
    }

    /** The host: starts the window named by the intent, or by the class when it is null. */
    static ServiceController<SysMonitor> host(Intent intent) {
        // startCommand(0, 1) passes no flags and start id 1. Idling afterwards runs what the
        // window posted while starting, before callers inspect it.
        ServiceController<SysMonitor> window = Robolectric.buildService(SysMonitor.class, intent)
                .create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        return window;
    }

    /**
     * A null intent starts the window as if named by its class.
     */
    static SysMonitor start() {
        return host(null).get();
    }

    /** Lets the host's clock run, one second at a time, with the worker and main threads. */
    static void run(int seconds) {
        // Each second advances the main clock by one second, idles all loopers so that background
        // readings run, then idles the main looper again to handle results posted back.
        for (int i = 0; i < seconds; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            ShadowLooper.idleMainLooper();
        }
    }

    static TwoWayView tiles(SysMonitor window) {
        return (TwoWayView) window.findViewById(R.id.rec_app_view);
    }

    static MonitorItem item(SysMonitor window, int position) {
        // Items are read from the adapter, so they include tiles that are not laid out as
        // children.
        return (MonitorItem) tiles(window).getAdapter().getItem(position);
    }

    static List<String> titles(SysMonitor window) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tiles(window).getAdapter().getCount(); i++) {
            titles.add(item(window, i).upText);
        }
        return titles;
    }

    static String text(SysMonitor window, int position) {
        // Reads the lower label of a child view, so position must be a tile that is laid out.
        return ((TextView) tiles(window).getChildAt(position).findViewById(R.id.label_down)).getText().toString();
    }

    private int px(int dimen) {
        return app.getResources().getDimensionPixelSize(dimen);
    }

    private static int backgroundColor(View root) {
        // The root background is a layer list, and its background_base layer holds the colour
        // under test.
        GradientDrawable base = (GradientDrawable) ((LayerDrawable) root.getBackground())
                .findDrawableByLayerId(R.id.background_base);
        return base.getColor().getDefaultColor();
    }

    @Test
    public void opensPortraitWithDefaultTilesInDefaultOrder() {
        SysMonitor window = start();
        assertEquals(TwoWayView.Orientation.VERTICAL, tiles(window).getOrientation());
        assertEquals(px(R.dimen.default_width_portrait), window.getWindow().getAttributes().width);
        // Default tiles in default order. The last two are titled with storage paths: the data
        // directory, then external storage.
        assertEquals(Arrays.asList("CPU", "CPU speed", "RAM free", "Up", "Down", "Battery",
                        Environment.getDataDirectory().getPath(),
                        Environment.getExternalStorageDirectory().getPath()), titles(window));
        assertTrue(tiles(window).getChildAt(0).findViewById(R.id.base_progress) instanceof ProgressBar);
        // By default black_or_white is off and alpha is 128, giving white at half alpha,
        // 0x80FFFFFF.
        assertEquals(ColorUtils.getBackgroundColor(128, false), backgroundColor(tiles(window).getRootView()));
        assertEquals(app.getString(R.string.txt_pin_up), window.findViewById(R.id.pin_up_btn).getContentDescription());
    }

    @Test
    public void opensLandscapeCompactDarkWithLineGraphsInStoredOrder() {
        // Order entries are name:index, and the index, not the set order, decides position. With
        // all three storage monitors off, no stor tiles appear, so Battery, from the temp slot,
        // comes first.
        prefs.edit().putBoolean("vertical_mode", false).putBoolean("compact_mode", true)
                .putString("graph_type", "line").putBoolean("black_or_white", true).putInt("trans_level", 200)
                .putBoolean("auto_minimize_on_blur", true).putBoolean("mon_stor_app", false)
                .putBoolean("mon_stor_int", false).putBoolean("mon_stor_ext", false)
                .putStringSet("display_order_item", new HashSet<>(Arrays.asList(
                        "stor:0", "temp:1", "net:2", "ram:3", "spd:4", "cpu:5"))).commit();
        SysMonitor window = start();
        assertEquals(TwoWayView.Orientation.HORIZONTAL, tiles(window).getOrientation());
        assertEquals(px(R.dimen.compact_height_landscape), window.getWindow().getAttributes().height);
        assertEquals(Arrays.asList("Battery", "Up", "Down", "RAM free", "CPU speed", "CPU"), titles(window));
        assertTrue(tiles(window).getChildAt(0).findViewById(R.id.base_progress) instanceof GraphView);
        // applyAlpha(200, BLACK) gives 0xC8000000.
        assertEquals(ColorUtils.applyAlpha(200, Color.BLACK), backgroundColor(tiles(window).getRootView()));
        assertEquals(app.getString(R.string.txt_pin_down), window.findViewById(R.id.pin_up_btn).getContentDescription());
    }

    @Test
    public void refreshRereadsMonitorsEveryIntervalWithoutSensorFiles() {
        // EXTRA_TEMPERATURE is in tenths of a degree, so 345 gives the 34.5 ℃ expected on the
        // first tile.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 345));
        prefs.edit().putInt("update_interval", 1).putBoolean("mon_temp_cpu", true).putBoolean("mon_gpu_speed", true)
                .putStringSet("display_order_item", new HashSet<>(Arrays.asList(
                        "temp:0", "cpu:1", "spd:2", "ram:3", "net:4", "stor:5"))).commit();
        SysMonitor window = start();
        run(1);
        // counter counts an item's refreshes. With update_interval at 1, two seconds add two.
        long counter = item(window, 0).counter;
        run(2);
        assertEquals(counter + 2, item(window, 0).counter);
        assertEquals("34.5 \u2103", text(window, 0));
        // In the test environment the CPU temperature and speed tiles read 0.0, and the CPU tile
        // still shows a percentage.
        assertEquals("0.0 \u2103", text(window, 1));
        assertTrue(text(window, 2).endsWith("%"));
        assertEquals("0.0 Mhz", text(window, 3));
    }

    @Test
    public void longPressOnTileShowsItsDetails() {
        SysMonitor window = start();
        TwoWayView tiles = tiles(window);
        // The long-click listener is called directly for position 0, the CPU tile. Its details
        // message begins with /proc/stat.
        tiles.getOnItemLongClickListener().onItemLongClick(tiles, tiles.getChildAt(0), 0, 0);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("CPU", dialog.getTitle());
        assertTrue(dialog.getMessage().toString().startsWith("/proc/stat"));
    }

    @Test
    public void buttonsMinimizePinAndOpenSettings() {
        // With custom_min on, minimizing shows the app icon with top and bottom texts, here a
        // percentage and 0 b/s.
        prefs.edit().putBoolean("custom_min", true).commit();
        SysMonitor window = start();
        window.findViewById(R.id.minimize_btn).performClick();
        assertEquals(SmallAppWindow.WindowState.MINIMIZED, window.getWindow().getWindowState());
        assertTrue(window.findViewById(R.id.app_icon).isShown());
        assertTrue(((TextView) window.findViewById(R.id.text_mon_top)).getText().toString().endsWith("%"));
        assertEquals("0 b/s", ((TextView) window.findViewById(R.id.text_mon_bottom)).getText().toString());

        // The pin button turns auto_minimize_on_blur from false to true and switches its
        // description to pin down.
        window.findViewById(R.id.pin_up_btn).performClick();
        assertTrue(prefs.getBoolean("auto_minimize_on_blur", false));
        assertEquals(app.getString(R.string.txt_pin_down), window.findViewById(R.id.pin_up_btn).getContentDescription());

        window.findViewById(R.id.manage_setting).performClick();
        assertEquals("com.dalrolia.smallapp.sysmonitor.setting.activity.SysMonitorSettingActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A long press on the minimize button shows its name, minimize, as a toast.
        window.findViewById(R.id.minimize_btn).performLongClick();
        assertEquals("minimize", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void losingFocusMinimizesAfterTheDelayUnlessFocusComesBack() {
        prefs.edit().putBoolean("auto_minimize_on_blur", true).putInt("auto_minimize_delay", 2).commit();
        SysMonitor window = start();
        window.onWindowFocusChanged(false);
        // Focus returns one second into the two-second delay, so even three more seconds bring no
        // minimize.
        run(1);
        window.onWindowFocusChanged(true);
        run(3);
        assertFalse(window.isMinimized());

        window.onWindowFocusChanged(false);
        run(2);
        assertTrue(window.isMinimized());
        // While minimized the refresh stops: the counter stays the same over three seconds.
        long counter = item(window, 0).counter;
        run(3);
        assertEquals(counter, item(window, 0).counter);

        // Setting the state to NORMAL restores the window, and one second then adds one refresh.
        window.getWindow().setWindowState(SmallAppWindow.WindowState.NORMAL);
        run(1);
        assertEquals(counter + 1, item(window, 0).counter);
    }

    @Test
    public void windowLengthIsSavedOnLayoutChangeAndStopAndRestoredOnStart() {
        SysMonitor window = start();
        SmallAppWindow.Attributes attributes = window.getWindow().getAttributes();
        // The height is raised 60 px above the default. After a layout pass it is stored in
        // prefered_length_v.
        attributes.height = px(R.dimen.default_height_portrait) + 60;
        window.getWindow().setAttributes(attributes);
        run(1);
        assertEquals(attributes.height, prefs.getInt("prefered_length_v", 0));

        // Another 40 px is set but finish comes before any layout pass, and finish still saves it.
        // The next window then opens with that height.
        attributes.height += 40;
        window.getWindow().setAttributes(attributes);
        window.finish();
        assertEquals(attributes.height, prefs.getInt("prefered_length_v", 0));
        assertEquals(attributes.height, start().getWindow().getAttributes().height);
    }

    @Test
    public void screenOffStopsTheRefreshAndScreenOnResumesIt() {
        SysMonitor window = start();
        // Screen off stops the refresh: the counter read one second later is unchanged after six
        // more seconds. Screen on then gives one refresh within the next second.
        run(3);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        run(1);
        long counter = item(window, 0).counter;
        run(6);
        assertEquals(counter, item(window, 0).counter);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        run(1);
        assertEquals(counter + 1, item(window, 0).counter);
    }

    @Test
    public void mountAndUnmountBroadcastsRescanVolumesAndRebuildTiles() {
        // A cache subdirectory is reported as mounted through its file URI. Its absolute path then
        // appears as a tile title, and unmounting it removes that tile.
        File volume = new File(app.getCacheDir(), "usbdisk");
        volume.mkdirs();
        SysMonitor window = start();
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(volume)));
        run(1);
        assertTrue(titles(window).contains(volume.getAbsolutePath()));
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(volume)));
        run(1);
        assertFalse(titles(window).contains(volume.getAbsolutePath()));
    }

    @Test
    public void localeChangeIsReportedOnce() {
        SysMonitor window = start();
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.setLocale(Locale.JAPAN);
        // The same changed configuration returns false on the first call and true when it is
        // passed again.
        assertFalse(window.onSmallAppConfigurationChanged(config));
        assertTrue(window.onSmallAppConfigurationChanged(config));
    }

    @Test
    public void eachStoredSlotHoldsAllTilesOfItsMonitor() {
        // mon_cpu_core on adds a Core tile for each available processor right after CPU, and with
        // mon_net_up off only Down is left in the net slot. With 4 processors, RAM free is at
        // index 6.
        prefs.edit().putBoolean("mon_cpu_core", true).putBoolean("mon_net_up", false)
                .putStringSet("display_order_item", new HashSet<>(Arrays.asList(
                        "net:0", "cpu:1", "ram:2", "spd:3", "temp:4", "stor:5"))).commit();
        List<String> titles = titles(start());
        int cores = Runtime.getRuntime().availableProcessors();
        assertEquals("Down", titles.get(0));
        assertEquals("CPU", titles.get(1));
        for (int core = 0; core < cores; core++) {
            assertEquals("Core " + core, titles.get(2 + core));
        }
        assertEquals("RAM free", titles.get(2 + cores));
    }

    /** Records the hooks that SmallAppBase calls. */
    public static class HookRecorder extends SmallAppBase {
        final List<String> calls = new ArrayList<>();

        @Override public void onFitStateChanged(boolean fitState) { calls.add("fit " + fitState); }
        @Override public void onUnfocused() { calls.add("unfocused"); }
        @Override public void onFocused() { calls.add("focused"); }
        @Override public void onMinimized() { calls.add("minimized"); }
        @Override public void onRestored() { calls.add("restored"); }
    }

    @Test
    public void focusAndStateChangesBecomeHooks() {
        // The base is only created, not started; run(1) gives it one second of host time before
        // its window is read.
        HookRecorder base = Robolectric.buildService(HookRecorder.class).create().get();
        run(1);
        SmallAppWindow window = base.getWindow();
        window.setWindowState(SmallAppWindow.WindowState.FITTED);
        window.setWindowState(SmallAppWindow.WindowState.NORMAL);
        base.onWindowFocusChanged(false);
        window.setWindowState(SmallAppWindow.WindowState.MINIMIZED);
        base.onWindowFocusChanged(false);
        base.onWindowFocusChanged(true);
        window.setWindowState(SmallAppWindow.WindowState.FITTED);
        // FITTED gives fit true and leaving it gives fit false. Losing focus while NORMAL gives
        // unfocused, but the second loss while MINIMIZED adds nothing. Regaining focus gives
        // focused, and going from MINIMIZED to FITTED gives restored and then fit true.
        assertEquals(Arrays.asList("fit true", "fit false", "unfocused", "minimized", "focused",
                "restored", "fit true"), base.calls);
    }
}
