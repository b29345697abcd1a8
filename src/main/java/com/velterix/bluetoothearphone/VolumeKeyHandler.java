package com.velterix.bluetoothearphone;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;

import androidx.preference.PreferenceManager;

/**
 * Turns the volume key presses reported by VolumeKeyService into the KeyAction chosen in
 * VolumeKeyPreferenceFragment for that key and screen state (on, locked, off). A press of a key
 * whose customisation is off is left to the system.
 */
public class VolumeKeyHandler {
    private static final String TAG = VolumeKeyHandler.class.getSimpleName();

    private Context context;
    private AudioManager audioManager;
    private Handler handler;
    private boolean screenOff;

    // The first press, waiting to see whether a second press of the same key follows
    private String pendingKey;
    private String pendingPrefix;
    private int pendingDirection;
    private final Runnable singlePress = new Runnable() {
        @Override
        public void run() {
            onSinglePress();
        }
    };

    // Volume changes made by undoVolumeChange come back as presses in that direction; this many
    // of them are skipped until ignoreUntil.
    private int ignoreDirection;
    private int ignoreCount;
    private long ignoreUntil;

    public VolumeKeyHandler(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        handler = new Handler(Looper.getMainLooper());
    }

    public void setScreenOff(boolean screenOff) {
        this.screenOff = screenOff;
    }

    /**
     * @param direction 1 for volume up, -1 for volume down; 0 is ignored
     */
    public void onVolumeKey(int direction) {
        if (direction == 0)
            return;

        if (ignoreCount > 0 && direction == ignoreDirection && SystemClock.uptimeMillis() <= ignoreUntil) {
            ignoreCount--;
            return;
        }

        String key = direction > 0 ? "volume_up" : "volume_down";
        String prefix = getPrefix();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (!preferences.getBoolean("key_enable_customize_" + prefix + key, false))
            return;

        // A second press of the same key before the single press has run makes a double press.
        if (key.equals(pendingKey)) {
            handler.removeCallbacks(singlePress);
            pendingKey = null;
            Log.d(TAG, "double press " + prefix + key);
            vibrate(preferences.getInt("key_pref_vibrate_double_press", 0));
            doAction(readAction(preferences, "key_list_" + prefix + "double_tap_skip_tracks_" + key, KeyAction.NOP), direction, 2);
            return;
        }

        // A press of the other key ends the wait of the first one.
        if (pendingKey != null) {
            handler.removeCallbacks(singlePress);
            onSinglePress();
        }

        pendingKey = key;
        pendingPrefix = prefix;
        pendingDirection = direction;
        handler.postDelayed(singlePress, preferences.getInt("key_pref_double_tap_detect_time_ms", 400));
    }

    private void onSinglePress() {
        if (pendingKey == null)
            return;

        String key = pendingKey;
        pendingKey = null;
        Log.d(TAG, "single press " + pendingPrefix + key);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        doAction(readAction(preferences, "key_list_" + pendingPrefix + "single_tap_skip_tracks_" + key, KeyAction.DEFAULT), pendingDirection, 1);
    }

    /**
     * screen_off_ while the screen is off, lock_ while the keyguard is locked, else "".
     */
    private String getPrefix() {
        if (screenOff)
            return "screen_off_";

        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null && keyguardManager.isKeyguardLocked())
            return "lock_";

        return "";
    }

    private KeyAction readAction(SharedPreferences preferences, String preferenceKey, KeyAction defaultAction) {
        int keyCode = Integer.parseInt(preferences.getString(preferenceKey, String.valueOf(defaultAction.getKeyCode())));
        for (KeyAction action : KeyAction.values()) {
            if (action.getKeyCode() == keyCode)
                return action;
        }
        return defaultAction;
    }

    /**
     * DEFAULT keeps the volume change of the presses; every other action undoes it first.
     */
    private void doAction(KeyAction action, int direction, int presses) {
        if (action == KeyAction.DEFAULT)
            return;

        undoVolumeChange(direction, presses);

        switch (action) {
            case NEXT_TRACK:
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
                break;
            case PREVIOUS_TRACK:
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                break;
            case STOP:
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_STOP);
                break;
            case PAUSE:
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
                break;
            case PLAY_PAUSE:
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                break;
            case SHOW_WIDGET:
                showWidget();
                break;
            default:
                break;
        }
    }

    private void undoVolumeChange(int direction, int presses) {
        ignoreDirection = -direction;
        ignoreCount = presses;
        ignoreUntil = SystemClock.uptimeMillis() + 1000;
        for (int i = 0; i < presses; i++) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    direction > 0 ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE, 0);
        }
    }

    private void sendMediaKey(int keyCode) {
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /**
     * Opens the battery pop-up for the connected device: AirPods first, then other earphones.
     */
    private void showWidget() {
        EarphoneDevice device = AirPodsService.getConnectedBatteryInfo();
        if (device == null)
            device = BluetoothService.findConnectedDevice();
        if (device == null)
            return;

        Intent intent = new Intent(context, DeviceInfoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("ITEM", device);
        context.startActivity(intent);
    }

    private void vibrate(int milliseconds) {
        if (milliseconds <= 0)
            return;

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null)
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(milliseconds);
        }
    }
}
