package com.velterix.bluetoothearphone;

import com.velterix.bluetooth.earphonf.R;

/**
 * Actions a volume key press can do. The key code is the value stored by the action lists in
 * VolumeKeyPreferenceFragment and the index into labels and icons.
 */
public enum KeyAction {
    NOP(0),
    DEFAULT(1),
    NEXT_TRACK(2),
    PREVIOUS_TRACK(3),
    STOP(4),
    PAUSE(5),
    PLAY_PAUSE(6),
    SHOW_WIDGET(7);

    // String ids of the action names, indexed by key code
    public static final int[] labels = {
            R.string.action_no,
            R.string.action_system_default,
            R.string.action_media_next,
            R.string.action_media_previous,
            R.string.action_media_stop,
            R.string.action_media_pause,
            R.string.action_media_play,
            R.string.action_show_widget
    };

    // Drawable ids of the action icons, indexed by key code
    public static final int[] icons = {
            R.drawable.ic_action_no,
            R.drawable.ic_action_system_default,
            R.drawable.ic_action_media_next,
            R.drawable.ic_action_media_previous,
            R.drawable.ic_action_media_stop,
            R.drawable.ic_action_media_pause,
            R.drawable.ic_action_media_play,
            R.drawable.ic_action_show_widget
    };

    private final int keyCode;

    KeyAction(int keyCode) {
        this.keyCode = keyCode;
    }

    public int getKeyCode() {
        return keyCode;
    }
}
