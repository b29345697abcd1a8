/*
 * Builds a settings screen for customizing what the volume up and volume down keys do while the
 * screen is on, locked or off, and lets the user reset all of those choices.
 * `addVolumeKeyPreferences` loads a static XML layout, then calls `addKeyPreferences` six times to
 * append one category per key and screen state. It finishes with a reset row whose confirm dialog
 * wipes the stored keys through `clearVolumeKeySettings` and rebuilds the screen. Each key name
 * composed in `addKeyPreferences` must match a literal removed in `clearVolumeKeySettings`.
 */
package com.velterix.bluetoothearphone;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;

import com.velterix.bluetooth.earphonf.R;

public class VolumeKeyPreferenceFragment extends androidx.preference.PreferenceFragmentCompat {

    /**
     * Held so a second tap on reset does not stack another dialog, and so `onDestroyView` can
     * dismiss it.
     */
    private AlertDialog resetDialog;

    /**
     * Set in `onAttach` and used as the `Context` for every preference and dialog created in code,
     * so it must be set before `onCreatePreferences` runs.
     */
    private Activity activity;

    /**
     * Also called again from the reset dialog to rebuild the screen from scratch once the stored
     * values are gone.
     */
    private void addVolumeKeyPreferences() {
        addPreferencesFromResource(R.xml.preference_volume_key);

        // Argument order is (key, isScreenOff, isScreenLock), so these three rows give the
        // screen-on, locked and screen-off sections in that order.
        addKeyPreferences("volume_up", false, false);
        addKeyPreferences("volume_up", false, true);
        addKeyPreferences("volume_up", true, false);

        addKeyPreferences("volume_down", false, false);
        addKeyPreferences("volume_down", false, true);
        addKeyPreferences("volume_down", true, false);

        // Captured as final so the anonymous dialog listener below can reach the shared
        // preferences.
        final androidx.preference.PreferenceManager manager = getPreferenceManager();

        PreferenceGroup group = getPreferenceScreen();

        PreferenceCategory categoryOthers = new PreferenceCategory(activity);
        categoryOthers.setTitle(R.string.others);
        categoryOthers.setIconSpaceReserved(false);

        group.addPreference(categoryOthers);

        // A nested preference screen is used only as a clickable titled row. Its click listener
        // supplies all the behavior.
        Preference reset = manager.createPreferenceScreen(activity);
        reset.setTitle(R.string.reset);
        reset.setIconSpaceReserved(false);

        reset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference){
                // Ignores the tap while an earlier reset dialog is still visible.
                if (resetDialog != null && resetDialog.isShowing()) {
                    return false;
                }

                // Skips building the dialog when there is no activity or it is closing, because
                // the dialog needs a live window.
                if (activity != null && !activity.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);

                    builder.setTitle(R.string.reset);

                    builder.setMessage(R.string.preference_customize_volume_button_reset_message);

                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clearVolumeKeySettings(manager.getSharedPreferences());

                            // Empties the screen before rebuilding. Otherwise the XML content and
                            // every category would be added a second time, and the old widgets
                            // would keep showing the removed values.
                            getPreferenceScreen().removeAll();

                            addVolumeKeyPreferences();
                        }

                    });

                    builder.setNegativeButton(android.R.string.cancel, null);

                    resetDialog = builder.create();

                    resetDialog.show();
                }

                // Returns false in both branches, so the listener never reports the click as
                // consumed.
                return false;
            }

        });

        categoryOthers.addPreference(reset);
        
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;
    }

    @Override
    public void onDestroyView() {
        // Dismisses an open reset dialog so it does not outlive the fragment's view.
        if (resetDialog != null && resetDialog.isShowing()) {
            resetDialog.dismiss();
        }

        super.onDestroyView();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addVolumeKeyPreferences();
    }

    /**
     * Adds one category holding an enable checkbox plus single-tap and double-tap action lists,
     * all disabled until the checkbox is checked. For example, ("volume_down", false, true) gives
     * prefix "lock_", enable key "key_enable_customize_lock_volume_down" and single-tap key
     * "key_list_lock_single_tap_skip_tracks_volume_down".
     */
    private void addKeyPreferences(String key, boolean isScreenOff, boolean isScreenLock) {
        PreferenceGroup group = getPreferenceScreen();

        String prefix = "";

        // The screen-off check comes first, so passing true for both flags yields "screen_off_".
        if (isScreenOff) {
            prefix = "screen_off_";
        } else if (isScreenLock) {
            prefix = "lock_";
        }

        String title = getString(key.equals("volume_up") ? R.string.volume_up : R.string.volume_down) + " - " + getString(isScreenOff ? R.string.is_screen_off : isScreenLock ? R.string.is_screen_lock : R.string.is_screen_on);

        PreferenceCategory category = new PreferenceCategory(activity);
        category.setTitle(title);
        category.setIconSpaceReserved(false);

        group.addPreference(category);

        String enableCustomizeKeyKey = "key_enable_customize_" + prefix + key;

        CheckBoxPreference enableCustomizeKey = new CheckBoxPreference(activity);
        enableCustomizeKey.setKey(enableCustomizeKeyKey);
        enableCustomizeKey.setTitle(R.string.enable_customize);
        enableCustomizeKey.setDefaultValue(false);
        enableCustomizeKey.setIconSpaceReserved(false);

        category.addPreference(enableCustomizeKey);

        // Display labels and `values` are parallel arrays: index i in one matches index i in the
        // other.
        CharSequence labels[] = {
                getString(R.string.action_no),
                getString(R.string.action_system_default),
                getString(R.string.action_media_next),
                getString(R.string.action_media_previous),
                getString(R.string.action_media_stop),
                getString(R.string.action_media_pause),
                getString(R.string.action_media_play),
                getString(R.string.action_show_widget)
        };

        CharSequence values[] = {
                String.valueOf(KeyAction.NOP.getKeyCode()),
                String.valueOf(KeyAction.DEFAULT.getKeyCode()),
                String.valueOf(KeyAction.NEXT_TRACK.getKeyCode()),
                String.valueOf(KeyAction.PREVIOUS_TRACK.getKeyCode()),
                String.valueOf(KeyAction.STOP.getKeyCode()),
                String.valueOf(KeyAction.PAUSE.getKeyCode()),
                String.valueOf(KeyAction.PLAY_PAUSE.getKeyCode()),
                String.valueOf(KeyAction.SHOW_WIDGET.getKeyCode())
        };

        // The screen-off lists offer only the first six actions, leaving out play and show widget.
        CharSequence labelsScreenOff[] = {
                getString(R.string.action_no),
                getString(R.string.action_system_default),
                getString(R.string.action_media_next),
                getString(R.string.action_media_previous),
                getString(R.string.action_media_stop),
                getString(R.string.action_media_pause),
        };

        CharSequence valuesScreenOff[] = {
                String.valueOf(KeyAction.NOP.getKeyCode()),
                String.valueOf(KeyAction.DEFAULT.getKeyCode()),
                String.valueOf(KeyAction.NEXT_TRACK.getKeyCode()),
                String.valueOf(KeyAction.PREVIOUS_TRACK.getKeyCode()),
                String.valueOf(KeyAction.STOP.getKeyCode()),
                String.valueOf(KeyAction.PAUSE.getKeyCode())
        };

        // Single Tap

        String singleTapSkipTracksKey = "key_list_" + prefix + "single_tap_skip_tracks_" + key;

        ListPreference singleTapSkipTracks = new ListPreference(activity);
        singleTapSkipTracks.setEntries(isScreenOff ? labelsScreenOff : labels);
        singleTapSkipTracks.setEntryValues(isScreenOff ? valuesScreenOff : values);
        singleTapSkipTracks.setKey(singleTapSkipTracksKey);
        // The default is the system-default action code, taken from the full array. It still
        // appears in the screen-off list, at the same index.
        singleTapSkipTracks.setDefaultValue(values[1]);
        singleTapSkipTracks.setTitle(R.string.single_tap);

        category.addPreference(singleTapSkipTracks);

        // The dependency is set after the category is added, so the enable checkbox with this key
        // is already on the screen.
        singleTapSkipTracks.setDependency(enableCustomizeKeyKey);
        // `getValue` is read only after `addPreference`. Attaching to the hierarchy loads the
        // stored or default value, and before that the value would be null and `Integer.valueOf`
        // would throw. The parsed action code is then used directly as an index into
        // `KeyAction.labels` and `KeyAction.icons`.
        int singleTapValue = Integer.valueOf(singleTapSkipTracks.getValue());
        singleTapSkipTracks.setSummary(KeyAction.labels[singleTapValue]);
        singleTapSkipTracks.setIcon(KeyAction.icons[singleTapValue]);

        singleTapSkipTracks.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // `newValue` is the chosen entry value, a numeric string. Returning true lets the
                // list store it after the summary and icon are updated.
                int selectedValue = Integer.valueOf((String) newValue);

                preference.setSummary(KeyAction.labels[selectedValue]);
                preference.setIcon(KeyAction.icons[selectedValue]);
                return true;
            }
        });

        // Double Tap

        String doubleTapSkipTracksKey = "key_list_" + prefix + "double_tap_skip_tracks_" + key;

        ListPreference doubleTapSkipTracks = new ListPreference(activity);
        doubleTapSkipTracks.setEntries(!isScreenOff ? labels : labelsScreenOff);
        doubleTapSkipTracks.setEntryValues(!isScreenOff ? values : valuesScreenOff);
        doubleTapSkipTracks.setKey(doubleTapSkipTracksKey);
        // Unlike single tap, double tap defaults to the no-action code at index 0.
        doubleTapSkipTracks.setDefaultValue(values[0]);
        doubleTapSkipTracks.setTitle(R.string.double_tap);

        category.addPreference(doubleTapSkipTracks);

        doubleTapSkipTracks.setDependency(enableCustomizeKeyKey);
        int doubleTapValue = Integer.valueOf(doubleTapSkipTracks.getValue());
        doubleTapSkipTracks.setSummary(KeyAction.labels[doubleTapValue]);
        doubleTapSkipTracks.setIcon(KeyAction.icons[doubleTapValue]);

        doubleTapSkipTracks.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int selectedValue = Integer.valueOf((String) newValue);

                preference.setSummary(KeyAction.labels[selectedValue]);
                preference.setIcon(KeyAction.icons[selectedValue]);
                return true;
            }
        });

    }

    /**
     * Static, so it can be called with any `SharedPreferences`, not only from this screen. It
     * removes all 18 keys that `addKeyPreferences` can produce (3 enable flags plus 6 lists for
     * each key), so a rebuild falls back to the defaults.
     */
    public static void clearVolumeKeySettings(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();

        editor.remove("key_enable_customize_volume_up");
        editor.remove("key_enable_customize_lock_volume_up");
        editor.remove("key_enable_customize_screen_off_volume_up");

        editor.remove("key_list_single_tap_skip_tracks_volume_up");
        editor.remove("key_list_double_tap_skip_tracks_volume_up");
        editor.remove("key_list_lock_single_tap_skip_tracks_volume_up");
        editor.remove("key_list_lock_double_tap_skip_tracks_volume_up");
        editor.remove("key_list_screen_off_single_tap_skip_tracks_volume_up");
        editor.remove("key_list_screen_off_double_tap_skip_tracks_volume_up");

        editor.remove("key_enable_customize_volume_down");
        editor.remove("key_enable_customize_lock_volume_down");
        editor.remove("key_enable_customize_screen_off_volume_down");

        editor.remove("key_list_single_tap_skip_tracks_volume_down");
        editor.remove("key_list_double_tap_skip_tracks_volume_down");
        editor.remove("key_list_lock_single_tap_skip_tracks_volume_down");
        editor.remove("key_list_lock_double_tap_skip_tracks_volume_down");
        editor.remove("key_list_screen_off_single_tap_skip_tracks_volume_down");
        editor.remove("key_list_screen_off_double_tap_skip_tracks_volume_down");

        // `apply` writes in the background. The rebuild that follows the reset still sees the
        // removals, because the in-memory copy is updated immediately.
        editor.apply();
    }

}
