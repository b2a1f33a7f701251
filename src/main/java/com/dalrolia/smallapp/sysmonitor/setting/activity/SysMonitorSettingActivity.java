package com.dalrolia.smallapp.sysmonitor.setting.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dalrolia.smallapp.sysmonitor.R;
import com.dalrolia.smallapp.sysmonitor.setting.fragment.MainSettingsFragment;

/**
 * Holds the settings pages in base_content, starting with the main page. The pages replace each
 * other on the back stack, so Back returns to the page before.
 */
public class SysMonitorSettingActivity extends AppCompatActivity {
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
}
