/*
 * Robolectric tests for the ways the floating window comes back after it ends. A settings change
 * can restart it. Closing with persist_on_exit set first asks through DialogActivity whether to
 * start it again. A newly started window cancels a restart that is still pending. Each test hosts
 * SysMonitor as a service through WindowJobsTest.host, advances the main looper by 500 ms, and
 * then checks what the application started next.
 */
package com.dalrolia.smallapp.sysmonitor;

import static com.dalrolia.smallapp.sysmonitor.WindowJobsTest.host;
import static com.dalrolia.smallapp.sysmonitor.WindowJobsTest.tiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.dalrolia.smallapp.sysmonitor.setting.SettingsHelper;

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

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RestartJobsTest {
    @Before
    public void setUp() {
        // LocalBroadcastManager keeps one instance that outlives the application of each test, so
        // it is reset here so that no receivers remain from earlier tests.
        WindowJobsTest.forgetLocalReceivers();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = SettingsHelper.getPreferences(app);

    /** The user closes the window; the host then destroys it. */
    private void close(ServiceController<SysMonitor> window) {
        window.get().finish();
        window.destroy();
    }

    /** Starts the dialog activity that the app asked for, and returns its dialog. */
    private AlertDialog askedDialog() {
        // Takes the next started activity off the application's queue, so each call uses up one
        // request.
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), asked.getComponent().getClassName());
        // Building the activity with the requested intent gives DialogActivity the extras the app
        // put in. setup then takes it through create, start and resume, so the dialog is showing.
        Robolectric.buildActivity(DialogActivity.class, asked).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Title and message must be app_name and restart_ask, the strings of the restart question.
        assertEquals(app.getString(R.string.app_name), shadowOf(dialog).getTitle());
        assertEquals(app.getString(R.string.restart_ask), shadowOf(dialog).getMessage());
        return dialog;
    }

    @Test
    public void switchingOffVerticalModeRestartsTheWindowInLandscape() {
        // The window is hosted first, so the settings change has a running window to act on.
        ServiceController<SysMonitor> window = host(new Intent(app, SysMonitor.class));
        Activity settings = SettingsJobsTest.openFromLauncher();
        SettingsJobsTest.tap(settings, "screen_orientation");
        SettingsJobsTest.tap(settings, "vertical_mode");
        // Switching vertical_mode off makes the window stop itself. Nothing new is started until
        // the host has destroyed it and the delay has passed.
        assertTrue(shadowOf(window.get()).isStoppedBySelf());
        window.destroy();
        assertNull(shadowOf(app).getNextStartedService());

        // Advancing 500 ms lets the delayed restart start SysMonitor again, and the new window
        // reads the changed orientation.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        SysMonitor restarted = host(shadowOf(app).getNextStartedService()).get();
        assertEquals(TwoWayView.Orientation.HORIZONTAL, tiles(restarted).getOrientation());
    }

    @Test
    public void closingWithPersistOnExitAsksAndYesStartsTheWindowAgain() {
        // commit writes synchronously, so the window hosted next already sees the flag.
        prefs.edit().putBoolean("persist_on_exit", true).commit();
        close(host(new Intent(app, SysMonitor.class)));
        // After the delay the app asks first by starting DialogActivity, instead of starting the
        // window again at once.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        askedDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the yes button posted before the started service is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(SysMonitor.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void noOrDismissJustClosesTheDialogAndWithoutPersistNothingComesBack() {
        prefs.edit().putBoolean("persist_on_exit", true).commit();
        close(host(new Intent(app, SysMonitor.class)));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        AlertDialog dialog = askedDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // No only closes the dialog and starts nothing.
        assertTrue(shadowOf(dialog).hasBeenDismissed());
        assertNull(shadowOf(app).getNextStartedService());

        close(host(new Intent(app, SysMonitor.class)));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Dismissing the dialog without a button acts like no.
        askedDialog().dismiss();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());

        // With persist_on_exit false, closing starts neither the dialog activity nor the window.
        prefs.edit().putBoolean("persist_on_exit", false).commit();
        close(host(new Intent(app, SysMonitor.class)));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void dialogActivityOfAnotherTypeFinishesAtOnce() {
        // DITY 2 is not the 1 that DialogHelper.requestDialog sends, so the activity finishes
        // during setup instead of showing a dialog.
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class,
                new Intent(app, DialogActivity.class).putExtra("DITY", 2)).setup().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aWindowStartedWithinTheDelayCancelsThePendingRestart() {
        ServiceController<SysMonitor> window = host(new Intent(app, SysMonitor.class));
        // RESTART_APP schedules a delayed restart. The window is destroyed and a new one is hosted
        // before the 500 ms have passed.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.sampledev.smallapp.RESTART_APP"));
        ShadowLooper.idleMainLooper();
        window.destroy();
        host(new Intent(app, SysMonitor.class));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The newly hosted window cancelled the pending restart, so no service start was queued.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
