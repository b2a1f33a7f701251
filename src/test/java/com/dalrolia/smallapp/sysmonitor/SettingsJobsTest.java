/*
 * Robolectric tests for the settings screen and for how its changes reach the floating window.
 * openFromLauncher goes through LauncherActivity, which finishes and starts
 * SysMonitorSettingActivity. tap clicks a preference by key on the page in base_content, and back
 * pops the fragment back stack. Tests observe the effects of a change in three places: the stored
 * preferences, the local broadcasts collected by recordBroadcasts, and the state of a window
 * started through WindowJobsTest.start and advanced with run. tap and openFromLauncher are static,
 * so RestartJobsTest reuses them.
 */
package com.dalrolia.smallapp.sysmonitor;

import static com.dalrolia.smallapp.sysmonitor.WindowJobsTest.run;
import static com.dalrolia.smallapp.sysmonitor.WindowJobsTest.tiles;
import static com.dalrolia.smallapp.sysmonitor.WindowJobsTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.dalrolia.smallapp.sysmonitor.billing.BillingManager;
import com.dalrolia.smallapp.sysmonitor.setting.SettingsHelper;
import com.dalrolia.smallapp.sysmonitor.setting.activity.SysMonitorSettingActivity;
import com.dalrolia.smallapp.sysmonitor.setting.fragment.MainSettingsFragment;
import com.dalrolia.smallapp.sysmonitor.setting.fragment.OrderListFragment;
import com.dalrolia.util.ColorUtils;
import com.dalrolia.util.IabHelper;
import com.jjoe64.graphview.GraphView;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    @Before
    public void setUp() {
        WindowJobsTest.forgetLocalReceivers();
    }

    /**
     * Common prefix of the local broadcast actions. recordBroadcasts strips it, so tests compare
     * short names such as REFRESH_BG.
     */
    private static final String ACTION = "com.sampledev.smallapp.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = SettingsHelper.getPreferences(app);
    /**
     * Each test sets this through openFromLauncher. page, tap(String) and back all read it, so it
     * must be set before they are called.
     */
    private AppCompatActivity settings;

    /** Opens the settings screen the way the launcher does. */
    static AppCompatActivity openFromLauncher() {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher only hands off: it is finishing, and the settings screen is built from the
        // exact intent it started.
        assertTrue(launcher.isFinishing());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SysMonitorSettingActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SysMonitorSettingActivity.class, next).setup().get();
    }

    private PreferenceFragment page() {
        // This cast is used for the preference pages. The test that checks OrderListFragment reads
        // it through findFragmentById directly.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.base_content);
    }

    private void tap(String key) {
        tap(settings, key);
    }

    /** Taps the entry of the key on the settings page shown. */
    static void tap(Activity settings, String key) {
        // The preference entries are in the page's android.R.id.list, and each adapter item is a
        // Preference.
        ListView list = (ListView) settings.getFragmentManager().findFragmentById(R.id.base_content)
                .getView().findViewById(android.R.id.list);
        // Every item with a matching key is clicked, not only the first. An unknown key clicks
        // nothing, and the test only fails at a later assert.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i, 0);
            }
        }
        // Running pending transactions puts a page opened by the tap into base_content before the
        // caller looks. Idling then delivers posted work such as broadcasts.
        settings.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
    }

    /** Back, as Android's Activity.onBackPressed does it (Robolectric's only finishes). */
    private void back() {
        // Asserting the pop proves there was a page to go back to.
        assertTrue(settings.getFragmentManager().popBackStackImmediate());
    }

    private List<String> recordBroadcasts() {
        final List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // Only these five actions are recorded; other local broadcasts are ignored.
        for (String name : new String[] {"REFRESH_IMPL", "REFRESH_BG", "RESTART_APP", "ADJUST_SIZE", "REFRESH_ACTION"}) {
            filter.addAction(ACTION + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Actions are appended in delivery order, and tests compare that order exactly.
                actions.add(intent.getAction().substring(ACTION.length()));
            }
        }, filter);
        return actions;
    }

    @Test
    public void launcherWritesDefaultsKeepsAStoredOrderChecksBillingAndOpensSettings() {
        // A stored order is written before launch to check that writing the defaults leaves it as
        // it is.
        prefs.edit().putStringSet("display_order_item", Collections.singleton("cpu:0")).commit();
        settings = openFromLauncher();
        // These checks show that the launcher wrote defaults: mon_net_down true, graph_type
        // progress, and donate and first_run false.
        assertTrue(prefs.getBoolean("mon_net_down", false));
        assertEquals("progress", prefs.getString("graph_type", null));
        assertEquals(Collections.singleton("cpu:0"), prefs.getStringSet("display_order_item", null));
        assertFalse(prefs.getBoolean("donate", true));
        assertFalse(prefs.getBoolean("first_run", true));
        assertTrue(page() instanceof MainSettingsFragment);
        assertEquals("1.0", page().findPreference("version_num").getSummary());
        assertEquals(app.getString(R.string.app_name), settings.getSupportActionBar().getTitle());
    }

    @Test
    public void eachMainEntryOpensItsPageWithItsTitleAndBackReturns() {
        settings = openFromLauncher();
        // Each pair is a key on the main page and the action bar title that its page sets.
        String[][] pages = {{"screen_startup", "Startup"}, {"screen_autohide", "Auto hide"}, {"screen_cpu", "CPU"},
                {"screen_mem", "Memory"}, {"screen_net", "Network"}, {"screen_stor", "Storage"},
                {"screen_speed", "CPU/GPU speed"}, {"screen_temp", "Temperature"},
                {"screen_icon", "Icon and background"}, {"screen_orientation", "Order and orientation"}};
        for (String[] entry : pages) {
            tap(entry[0]);
            // Each subpage fragment is tagged with the key that opened it.
            assertEquals(entry[0], page().getTag());
            assertEquals(entry[1], settings.getSupportActionBar().getTitle());
            back();
            assertTrue(page() instanceof MainSettingsFragment);
        }
        // setting_order is reached from the orientation page, and back returns to that page, not
        // to the main one.
        tap("screen_orientation");
        tap("setting_order");
        assertTrue(settings.getFragmentManager().findFragmentById(R.id.base_content) instanceof OrderListFragment);
        back();
        assertEquals("screen_orientation", page().getTag());
    }

    @Test
    public void changedSettingsReachTheRunningWindow() {
        // The window is started before any setting changes, so it is running to receive them.
        SysMonitor window = WindowJobsTest.start();
        settings = openFromLauncher();
        tap("screen_cpu");
        tap("mon_cpu_all");
        back();
        tap("screen_icon");
        tap("black_or_white");
        tap("graph_type");
        // Item 1 of the graph_type list is the choice that makes tiles show a GraphView.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        back();
        tap("screen_orientation");
        tap("compact_mode");
        // One second of host time lets the window apply what was broadcast.
        run(1);

        // mon_cpu_all is on by default, so tapping it removes the CPU tile.
        assertFalse(titles(window).contains("CPU"));
        assertTrue(tiles(window).getChildAt(0).findViewById(R.id.base_progress) instanceof GraphView);
        GradientDrawable base = (GradientDrawable) ((LayerDrawable) tiles(window).getRootView().getBackground())
                .findDrawableByLayerId(R.id.background_base);
        // With black_or_white on and alpha 128, the background is black at half alpha: applyAlpha
        // gives 0x80000000.
        assertEquals(ColorUtils.getBackgroundColor(128, true), base.getColor().getDefaultColor());
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.compact_width_portrait),
                window.getWindow().getAttributes().width);
    }

    @Test
    public void eachChangeSendsTheActionOfItsKey() {
        settings = openFromLauncher();
        List<String> actions = recordBroadcasts();
        // Each change is committed separately, so each one can send its own broadcast.
        prefs.edit().putBoolean("mon_ram", false).commit();
        prefs.edit().putString("graph_type", "line").commit();
        prefs.edit().putInt("trans_level", 10).commit();
        prefs.edit().putString("min_text_bottom", "ram:2").commit();
        prefs.edit().putBoolean("vertical_mode", false).commit();
        prefs.edit().putBoolean("compact_mode", true).commit();
        prefs.edit().putBoolean("use_f", true).commit();
        prefs.edit().putBoolean("startup_at_boot", true).commit();
        prefs.edit().putBoolean("persist_on_exit", true).commit();
        ShadowLooper.idleMainLooper();
        // Nine changes give seven actions in this order, so two of the changes send none.
        assertEquals(Arrays.asList("REFRESH_IMPL", "REFRESH_IMPL", "REFRESH_BG", "REFRESH_BG", "RESTART_APP",
                "ADJUST_SIZE", "REFRESH_ACTION"), actions);
    }

    @Test
    public void droppingATileEntryStoresTheNewOrderAndTheWindowFollows() {
        SysMonitor window = WindowJobsTest.start();
        settings = openFromLauncher();
        tap("screen_orientation");
        tap("setting_order");
        List<String> actions = recordBroadcasts();
        DragSortListView list = (DragSortListView) settings.findViewById(android.R.id.list);
        // The drop listener is read from the private mDropListener field, so a drag can be
        // simulated without touch events.
        DragSortListView.DropListener dropListener = ReflectionHelpers.getField(list, "mDropListener");
        // Moving the entry at 0 to position 2 turns the order cpu, spd, ram into spd, ram, cpu.
        dropListener.drop(0, 2);
        run(1);
        // The order is stored as an unordered set, so each entry carries its position after the
        // colon.
        assertEquals(new HashSet<>(Arrays.asList("spd:0", "ram:1", "cpu:2", "net:3", "temp:4", "stor:5")),
                prefs.getStringSet("display_order_item", null));
        assertEquals(Arrays.asList("CPU speed", "RAM free", "CPU"), titles(window).subList(0, 3));

        // Dropping an entry onto its own position changes nothing, so only the first drop's
        // REFRESH_IMPL was recorded.
        dropListener.drop(1, 1);
        run(1);
        assertEquals(Collections.singletonList("REFRESH_IMPL"), actions);
    }

    @Test
    public void launcherIconFollowsItsSetting() {
        settings = openFromLauncher();
        ComponentName launcher = new ComponentName(app, LauncherActivity.class);
        tap("screen_startup");
        tap("icon_on_launcher");
        // Turning icon_on_launcher off disables the LauncherActivity component. Turning it back on
        // returns it to the default state, not to explicitly enabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(launcher));
        tap("icon_on_launcher");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                app.getPackageManager().getComponentEnabledSetting(launcher));
    }

    @Test
    public void donationFailsUnpaidAndIsShownOnceBought() {
        String sku = "com.sampledev.smallapp.sysmonitor.donation";
        settings = openFromLauncher();
        // The finally block clears the bought flag and disposes billing, so later tests start
        // unpaid.
        try {
            tap("donate");
            // Without a purchase, a toast reports the failure and the entry stays enabled.
            assertEquals("Donation failed", ShadowToast.getTextOfLatestToast());
            assertFalse(prefs.getBoolean("donate", false));
            assertTrue(page().findPreference("donate").isEnabled());

            // Once the SKU counts as bought, a tap stores donate true, and the entry shows the
            // done summary and disables itself.
            IabHelper.setBought(sku, true);
            tap("donate");
            assertTrue(prefs.getBoolean("donate", false));
            Preference donate = page().findPreference("donate");
            assertEquals(app.getString(R.string.txt_donate_summary_done), donate.getSummary());
            assertFalse(donate.isEnabled());
        } finally {
            IabHelper.setBought(sku, false);
            BillingManager.dispose();
        }
    }
}
