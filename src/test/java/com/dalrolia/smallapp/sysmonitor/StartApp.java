/*
 * Runs as a JUnit test but asserts nothing; it drives the app as a user would and reports what it
 * sees. The settings activity is built from whatever class the launcher's intent names, and the
 * entries of its first page are listed. SysMonitor is then created and started as a service. Three
 * rounds of three seconds of host time follow, and each round prints the upper and lower label of
 * every laid-out tile. Native graphics mode makes the saved images real renderings.
 */
package com.dalrolia.smallapp.sysmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The start: opens the app from the launcher, then starts the floating window the way the
 * small-app host does and leaves it running for a few refresh periods. It prints what each shows
 * and saves a PNG of each under target/. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The activity class comes from the launcher's intent, so the run follows whatever the
        // launcher targets.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        Activity settings = Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class),
                started).setup().get();
        // Idling lets the page added in onCreate attach before its preference screen is read.
        ShadowLooper.idleMainLooper();
        PreferenceScreen screen = ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.base_content)).getPreferenceScreen();
        System.out.println("== Settings screen: " + settings.getTitle());
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference pref = screen.getPreference(i);
            // Entries without a summary print only their title.
            System.out.println("  " + pref.getTitle()
                    + (pref.getSummary() == null ? "" : " (" + pref.getSummary() + ")"));
        }
        save(settings.getWindow().getDecorView(), "target/settings.png");

        // startCommand(0, 1) passes no flags and start id 1.
        SysMonitor window = Robolectric.buildService(SysMonitor.class,
                new Intent(settings, SysMonitor.class)).create().startCommand(0, 1).get();
        View root = window.findViewById(R.id.rec_app_view).getRootView();
        for (int refresh = 1; refresh <= 3; refresh++) {
            // Each round advances the main clock three seconds, idles every looper so that
            // background work runs, then idles the main looper again to apply results posted back
            // to it.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            ShadowLooper.idleMainLooper();
            ViewGroup tiles = (ViewGroup) window.findViewById(R.id.rec_app_view);
            // Child count is the number of tiles laid out; the adapter count covers every tile,
            // and the two can differ.
            System.out.println("== Window, refresh " + refresh + " (tiles shown: " + tiles.getChildCount()
                    + " of " + ((android.widget.AdapterView<?>) tiles).getAdapter().getCount() + ")");
            for (int i = 0; i < tiles.getChildCount(); i++) {
                View tile = tiles.getChildAt(i);
                System.out.println("  " + ((TextView) tile.findViewById(R.id.label_up)).getText()
                        + ": " + ((TextView) tile.findViewById(R.id.label_down)).getText());
            }
        }
        save(root, "target/window.png");
    }

    private static void save(View view, String path) throws IOException {
        // ARGB_8888 keeps the window background's alpha in the PNG. A view with zero width or
        // height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + path + " (" + view.getWidth() + "x" + view.getHeight() + ")");
    }
}
