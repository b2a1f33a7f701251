/*
 * Page that inflates the order preference XML and sends setting_order clicks to the base handler.
 * That handler opens the drag-sort order list.
 */
package com.dalrolia.smallapp.sysmonitor.setting.fragment;

import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.app.AppCompatActivity;

import com.dalrolia.smallapp.sysmonitor.R;

public class OrderSettingFragment extends BasePrefFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.order_pref);

        // Without this listener, the order list page could not be reached from here.
        Preference pref = findPreference("setting_order");
        pref.setOnPreferenceClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        getActivity().setTitle(R.string.txt_order_orientation_menu);
        if (getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.txt_order_orientation_menu);
        }
    }
}
