/*
 * Root settings page: it inflates the main preference XML, wires each navigation entry to the base
 * click handler, and shows the app's version name in the version_num summary. On each start it
 * re-reads the stored donate flag. When the flag is set it disables the donate entry and switches
 * its summary to the done text.
 */
package com.dalrolia.smallapp.sysmonitor.setting.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;

import com.dalrolia.smallapp.sysmonitor.R;
import com.dalrolia.smallapp.sysmonitor.setting.SettingsHelper;

public class MainSettingsFragment extends BasePrefFragment {

    /**
     * Reads the donate flag from SettingsHelper preferences, defaulting to false. It only ever
     * disables the entry and never re-enables it.
     */
    public void updateDonateState() {
        Preference pref = findPreference("donate");
        boolean donated = SettingsHelper.getPreferences(getActivity().getApplicationContext())
                .getBoolean("donate", false);

        if (donated) {
            pref.setEnabled(false);
        }
        // Summary text follows the flag: done when donated, otherwise the normal prompt.
        pref.setSummary(donated ? R.string.txt_donate_summary_done : R.string.txt_donate_summary);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.setting_pref);

        // maker and version_num get the click listener but match no case in onPreferenceClick, so
        // clicks on them are consumed and nothing happens. donate leads to BillingManager.start.
        Preference pref = findPreference("maker");
        pref.setOnPreferenceClickListener(this);

        pref = findPreference("version_num");
        pref.setOnPreferenceClickListener(this);
        pref = findPreference("donate");
        pref.setOnPreferenceClickListener(this);

        pref = findPreference("screen_startup");
        pref.setOnPreferenceClickListener(this);
        pref = findPreference("screen_autohide");
        pref.setOnPreferenceClickListener(this);
        pref = findPreference("screen_cpu");
        pref.setOnPreferenceClickListener(this);
        pref = findPreference("screen_mem");
        pref.setOnPreferenceClickListener(this);
        pref = findPreference("screen_net");
        pref.setOnPreferenceClickListener(this);
        pref = findPreference("screen_stor");
        pref.setOnPreferenceClickListener(this);
        pref = findPreference("screen_speed");
        pref.setOnPreferenceClickListener(this);
        pref = findPreference("screen_temp");
        pref.setOnPreferenceClickListener(this);
        pref = findPreference("screen_icon");
        pref.setOnPreferenceClickListener(this);
        pref = findPreference("screen_orientation");
        pref.setOnPreferenceClickListener(this);

        // Runs after the XML is inflated, because it looks up version_num on the screen.
        showVersionName();
    }

    private void showVersionName() {
        String version = "";
        Activity activity = getActivity();

        // Without an activity, the summary stays as defined in XML.
        if (activity != null) {
            Context context = activity.getApplicationContext();

            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                version = pInfo.versionName;

                Preference pref = getPreferenceScreen().findPreference("version_num");
                pref.setSummary(version);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // super.onStart has already registered the same listener; this registers it again before
        // refreshing the donate state.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        // Called on every start, so returning to this page shows a donation recorded while it was
        // stopped.
        updateDonateState();
    }

    @Override
    public void onStop() {
        super.onStop();

        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }
}
