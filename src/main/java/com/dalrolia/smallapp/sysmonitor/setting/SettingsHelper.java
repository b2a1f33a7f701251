/*
 * Gives access to the app's default shared preferences, and also saves and restores the window
 * length and writes first-run defaults. saveWindowLength stores the window's height or width under
 * a key chosen by the current orientation. restoreWindowLength reads that value back, sets both
 * size and minimum to it, and posts MinimumSizeRestorer to lower the minimum 200 ms later.
 * initDefaults fills unset preferences from the XML screens, adjusts one setting on large screens
 * at first install and seeds the display order.
 */
package com.dalrolia.smallapp.sysmonitor.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.dalrolia.smallapp.sysmonitor.R;
import com.dalrolia.util.DebugLog;
import com.sony.smallapp.SmallAppWindow;

import java.util.LinkedHashSet;

public class SettingsHelper {

    public static final String DEFAULT_RAM_LABEL = String.valueOf(1);

    /**
     * SharedPreferences does not promise to keep a string set's order, so this insertion order
     * holds only in memory; each entry also carries an index after the colon.
     */
    public static final LinkedHashSet<String> DEFAULT_DISPLAY_ORDER = new LinkedHashSet<String>();
    static {
        DEFAULT_DISPLAY_ORDER.add("cpu:0");
        DEFAULT_DISPLAY_ORDER.add("spd:1");
        DEFAULT_DISPLAY_ORDER.add("ram:2");
        DEFAULT_DISPLAY_ORDER.add("net:3");
        DEFAULT_DISPLAY_ORDER.add("temp:4");
        DEFAULT_DISPLAY_ORDER.add("stor:5");
    }

    public static SharedPreferences getPreferences(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void restoreWindowLength(final SmallAppWindow window,
            final Context context, final boolean isVertical) {
        final int orientation = context.getResources().getConfiguration().orientation;
        // The key follows the screen's current orientation, not isVertical; when nothing is saved,
        // both keys fall back to the portrait default height.
        final int lastLength = getPreferences(context).getInt(
                orientation == Configuration.ORIENTATION_LANDSCAPE ? "prefered_length_h"
                        : "prefered_length_v",
                context.getResources().getDimensionPixelSize(
                        R.dimen.default_height_portrait));
        DebugLog.log("Last Length restored as " + lastLength + "px");

        final SmallAppWindow.Attributes attrs = window.getAttributes();
        // Size and minimum both take the saved length. Example: with 480 saved for landscape and
        // isVertical false, width and minWidth are both 480 until the restorer runs.
        if (isVertical) {
            attrs.height = lastLength;
            attrs.minHeight = lastLength;
        } else {
            attrs.width = lastLength;
            attrs.minWidth = lastLength;
        }
        window.setAttributes(attrs);

        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, such as the main thread.
        new Handler().postDelayed(new MinimumSizeRestorer(window, isVertical,
                context), 200);
    }

    public static void saveWindowLength(final SmallAppWindow window,
            final Context context, final boolean isVertical) {
        if (window != null) {
            final SmallAppWindow.Attributes attrs = window.getAttributes();
            if (attrs != null) {
                final int orientation = context.getResources()
                        .getConfiguration().orientation;
                // Vertical windows save their height and others their width, under the same
                // orientation-based key that restoreWindowLength reads.
                final int storedDimension = isVertical ? attrs.height
                        : attrs.width;
                DebugLog.log("Last Length stored as " + storedDimension + "px");
                getPreferences(context)
                        .edit()
                        .putInt(
                                orientation == Configuration.ORIENTATION_LANDSCAPE ? "prefered_length_h"
                                        : "prefered_length_v", storedDimension)
                        .apply();
            }
        }
    }

    /**
     * Can run on every start. setDefaultValues reads every XML again (with readAgain false, only the
     * first XML ever read would be applied), and it never overwrites values that already exist.
     */
    public static void initDefaults(final Context context) {
        final SharedPreferences prefs = getPreferences(context);

        // checked before the defaults below are written
        final boolean firstInstall = !prefs
                .contains("auto_minimize_on_blur");
        PreferenceManager
                .setDefaultValues(context, R.xml.setting_pref, true);
        PreferenceManager.setDefaultValues(context, R.xml.startup_pref, true);
        PreferenceManager
                .setDefaultValues(context, R.xml.collapse_pref, true);

        // Monitor preferences
        PreferenceManager.setDefaultValues(context, R.xml.cpu_pref, true);
        PreferenceManager.setDefaultValues(context, R.xml.speed_pref, true);
        PreferenceManager.setDefaultValues(context, R.xml.mem_pref, true);
        PreferenceManager.setDefaultValues(context, R.xml.net_pref, true);
        PreferenceManager.setDefaultValues(context, R.xml.stor_pref, true);
        PreferenceManager.setDefaultValues(context, R.xml.temp_pref, true);
        PreferenceManager.setDefaultValues(context, R.xml.icon_pref, true);
        PreferenceManager.setDefaultValues(context, R.xml.order_pref, true);

        // The mask keeps only the screen-size bits, and LARGE and XLARGE pass the >= test. So on a
        // first install on a large screen, auto_minimize_on_blur is set to false, overwriting
        // whatever the defaults above wrote.
        if (firstInstall
                && (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            prefs.edit().putBoolean("auto_minimize_on_blur", false).apply();
        }

        // check show order
        final boolean hasExistingOrder = prefs.contains("display_order_item");
        // The order is seeded only when missing, so a saved order is never replaced.
        if (!hasExistingOrder) {
            prefs.edit()
                    .putStringSet("display_order_item", DEFAULT_DISPLAY_ORDER)
                    .apply();
        }
    }
}
