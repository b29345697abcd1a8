package com.velterix.bluetoothearphone;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

public class SystemBaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Apply the dark theme preference
        String defaultTheme = PreferenceManager.getDefaultSharedPreferences(this).
                getString("key_pref_list_system_dark_theme", "SYSTEM");
        // SYSTEM, the default, follows the system's night mode. Any other value except ALWAYS_ON
        // forces day mode. The mode is set for the whole app, not just this activity.
        if (defaultTheme != null) {
            AppCompatDelegate.setDefaultNightMode(defaultTheme.equals("SYSTEM") ? AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM :
                    defaultTheme.equals("ALWAYS_ON") ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        }
    }
}
