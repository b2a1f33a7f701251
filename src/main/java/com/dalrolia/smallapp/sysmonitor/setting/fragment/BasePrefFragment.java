/*
 * Shared base for the preference pages: it turns preference edits into local broadcast actions and
 * turns clicks on screen entries into fragment swaps. While a subclass is started, it listens for
 * changes to the screen's shared preferences. Each change key is mapped to one refresh action,
 * except two keys that send nothing. A click on a known entry key builds the matching page and
 * swaps it into the content container, adding the transaction to the back stack. Subclasses add
 * their preference XML in onCreate and set their own title after calling super.onStart.
 */
package com.dalrolia.smallapp.sysmonitor.setting.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.dalrolia.smallapp.sysmonitor.LauncherActivity;
import com.dalrolia.smallapp.sysmonitor.R;
import com.dalrolia.smallapp.sysmonitor.billing.BillingManager;

/**
 * Serves as both the change listener and the click listener, so subclasses can pass this to
 * setOnPreferenceClickListener.
 */
public class BasePrefFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceClickListener{

    @Override
    public void onStart() {
        super.onStart();

        // Registering here and unregistering in onStop means edits are only handled while the page
        // is started.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        // Default title; every subclass shown here replaces it in its own onStart after calling
        // this.
        getActivity().setTitle(R.string.app_name);
        if (getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Replaces whatever is in R.id.base_content with the given page, tagged with the preference
     * key. The four animators are enter, exit, pop-enter and pop-exit, so Back fades the previous
     * page back in.
     */
    private void replaceFragment(Fragment frame, String tag) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.fade_fragment_in, R.animator.fade_fragment_out,
                R.animator.fade_fragment_pop_in, R.animator.fade_fragment_pop_out);
        // Because the transaction goes on the back stack under the name SETTING, Back pops to the
        // page that launched this one instead of leaving the activity.
        transaction.replace(R.id.base_content, frame, tag).addToBackStack("SETTING")
                .commit();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Collects exactly one action string; the early return is the only path that skips the
        // broadcast.
        StringBuilder builder = new StringBuilder();

        // The prefix test runs before the switch, so any key starting with mon is sent as
        // REFRESH_IMPL and never reaches a switch case.
        if (key.startsWith("mon")) {
            builder.append("com.sampledev.smallapp.REFRESH_IMPL");
        } else {
            switch (key) {
                // Changes to these two keys send no broadcast at all.
                case "startup_at_boot":
                case "persist_on_exit":
                    // Nothing to refresh for these keys
                    return;
                case "graph_type":
                    builder.append("com.sampledev.smallapp.REFRESH_IMPL");
                    break;
                case "custom_min":
                case "trans_level":
                case "black_or_white":
                case "min_text_top":
                case "min_text_bottom":
                    builder.append("com.sampledev.smallapp.REFRESH_BG");
                    break;
                case "vertical_mode":
                    builder.append("com.sampledev.smallapp.RESTART_APP");
                    break;
                // Also changes whether the launcher entry exists. true sets the component to its
                // manifest default state and false disables it. DONT_KILL_APP keeps the running
                // process alive through the change. A REFRESH_BG broadcast follows either way.
                case "icon_on_launcher":
                    Activity activity = getActivity();
                    PackageManager pm = activity.getApplicationContext().getPackageManager();
                    ComponentName componentName = new ComponentName(
                            activity.getApplicationContext(), LauncherActivity.class);
                    if (sharedPreferences.getBoolean(key, false)) {
                        pm.setComponentEnabledSetting(componentName,
                                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                                PackageManager.DONT_KILL_APP);
                    } else {
                        pm.setComponentEnabledSetting(componentName,
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                PackageManager.DONT_KILL_APP);
                    }
                    builder.append("com.sampledev.smallapp.REFRESH_BG");
                    break;
                case "compact_mode":
                    builder.append("com.sampledev.smallapp.ADJUST_SIZE");
                    break;
                // Any key not listed, for example one named foo, falls through to REFRESH_ACTION.
                default:
                    builder.append("com.sampledev.smallapp.REFRESH_ACTION");
                    break;
            }
        }

        // Sent through LocalBroadcastManager, so only receivers registered in this app's process
        // get the action.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .sendBroadcast(new Intent(builder.toString()));
    }

    /**
     * The switch maps each screen_ key, and setting_order, to a new page instance, and donate
     * starts the billing flow. Any other key, such as the maker or version entries, does nothing
     * but is still reported as handled.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean isOk = false;
        Activity activity = getActivity();

        // With no host activity nothing runs and false is returned, so the click is reported as
        // not handled.
        if (activity != null) {
            switch (preference.getKey()) {
                case "screen_startup":
                    replaceFragment(new StartupFragment(), preference.getKey());
                    break;
                case "screen_autohide":
                    replaceFragment(new AutoHideFragment(), preference.getKey());
                    break;
                case "screen_cpu":
                    replaceFragment(new CpuFragment(), preference.getKey());
                    break;
                case "screen_mem":
                    replaceFragment(new MemFragment(), preference.getKey());
                    break;
                case "screen_net":
                    replaceFragment(new NetFragment(), preference.getKey());
                    break;
                case "screen_stor":
                    replaceFragment(new StorageFragment(), preference.getKey());
                    break;
                case "screen_speed":
                    replaceFragment(new SpeedFragment(), preference.getKey());
                    break;
                case "screen_temp":
                    replaceFragment(new TempFragment(), preference.getKey());
                    break;
                case "screen_icon":
                    replaceFragment(new IconFragment(), preference.getKey());
                    break;
                case "screen_orientation":
                    replaceFragment(new OrderSettingFragment(), preference.getKey());
                    break;
                case "setting_order":
                    replaceFragment(new OrderListFragment(), preference.getKey());
                    break;
                case "donate":
                    BillingManager.start(activity);
                    break;
                default:
                    break;
            }
            isOk = true;
        }

        return isOk;
    }
}
