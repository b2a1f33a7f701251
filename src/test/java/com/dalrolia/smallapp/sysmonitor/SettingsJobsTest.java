package com.dalrolia.smallapp.sysmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

import com.dalrolia.smallapp.sysmonitor.setting.SettingsHelper;
import com.dalrolia.smallapp.sysmonitor.setting.activity.SysMonitorSettingActivity;
import com.dalrolia.smallapp.sysmonitor.setting.fragment.MainSettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Test
    public void launcherWritesDefaultsChecksBillingAndOpensSettings() {
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = SettingsHelper.getPreferences(app);
        assertTrue(prefs.getBoolean("mon_cpu_all", false));
        assertTrue(prefs.contains("display_order_item"));
        assertFalse(prefs.getBoolean("donate", true));
        assertFalse(prefs.getBoolean("first_run", true));
        assertTrue(launcher.get().isFinishing());

        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(SysMonitorSettingActivity.class.getName(), next.getComponent().getClassName());
        AppCompatActivity settings = Robolectric.buildActivity(SysMonitorSettingActivity.class, next).setup().get();
        PreferenceFragment page = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.base_content);
        assertTrue(page instanceof MainSettingsFragment);
        assertEquals("1.0", page.findPreference("version_num").getSummary());
        assertEquals(app.getString(R.string.app_name), settings.getSupportActionBar().getTitle());
    }
}
