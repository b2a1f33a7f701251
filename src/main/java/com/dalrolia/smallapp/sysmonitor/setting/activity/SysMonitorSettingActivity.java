package com.dalrolia.smallapp.sysmonitor.setting.activity;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.dalrolia.smallapp.sysmonitor.R;
import com.dalrolia.smallapp.sysmonitor.setting.fragment.MainSettingsFragment;

/**
 * Holds the settings pages in base_content, starting with the main page. The pages replace each
 * other on the back stack, so Back returns to the page before. While started, a donation state
 * change is shown on the main page at once.
 */
public class SysMonitorSettingActivity extends AppCompatActivity {
    private final BroadcastReceiver donateStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Fragment page = getFragmentManager().findFragmentById(R.id.base_content);
            if (page instanceof MainSettingsFragment) {
                ((MainSettingsFragment) page).updateDonateState();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.base_content, new MainSettingsFragment())
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(donateStateReceiver,
                new IntentFilter("com.sampledev.smallapp.sysmonitor.REFRESH_DONATE_STATE"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(donateStateReceiver);
    }
}
