/*
 * Settings page that inflates the startup preference XML and shows the startup menu title while
 * started.
 */
package com.dalrolia.smallapp.sysmonitor.setting.fragment;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dalrolia.smallapp.sysmonitor.R;

public class StartupFragment extends BasePrefFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.startup_pref);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs after the base onStart, replacing its app-name title; the action bar gets the same
        // title only for an AppCompatActivity host.
        getActivity().setTitle(R.string.txt_startup_menu);
        if (getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.txt_startup_menu);
        }
    }
}
