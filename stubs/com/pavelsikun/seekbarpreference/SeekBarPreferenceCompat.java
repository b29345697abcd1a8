// Stand-in for material-seekbar-preference's SeekBarPreferenceCompat (com.pavelsikun:material-seekbar-preference),
// which no registry serves here: androidx's SeekBarPreference stores the int under the key, with
// its range and default from the preference XML (android:max, app:min, android:defaultValue).
package com.pavelsikun.seekbarpreference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.SeekBarPreference;

public class SeekBarPreferenceCompat extends SeekBarPreference {
    public SeekBarPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets and stores the value. */
    public void setCurrentValue(int value) {
        setValue(value);
    }
}
