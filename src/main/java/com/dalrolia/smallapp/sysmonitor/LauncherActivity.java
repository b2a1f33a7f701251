/*
 * Entry activity that writes default settings when created. On each start it starts the billing
 * manager, opens the settings screen and finishes itself, so it is not kept as a screen of its
 * own.
 */
package com.dalrolia.smallapp.sysmonitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalrolia.smallapp.sysmonitor.billing.BillingManager;
import com.dalrolia.smallapp.sysmonitor.setting.SettingsHelper;
import com.dalrolia.smallapp.sysmonitor.setting.activity.SysMonitorSettingActivity;

public class LauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults are written here, before the settings screen opened in onStart can read them.
        SettingsHelper.initDefaults(getApplicationContext());
    }

    
    @Override
    protected void onStart() {
    	super.onStart();

        // start billing manager
        BillingManager.start(getApplicationContext());
        
        startActivity(
                        new Intent(getApplicationContext(),
                                SysMonitorSettingActivity.class));            
        // Finishing right after the launch keeps this activity out of the back stack.
        finish();
    }
}
