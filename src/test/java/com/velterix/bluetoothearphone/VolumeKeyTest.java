/*
 * Tests the volume-key service, which turns volume presses into media key events. Each press is
 * simulated as a one-step music volume change plus the VOLUME_CHANGED broadcast, and the media
 * keys sent are read from the audio manager shadow. Settings for each key and screen state live in
 * default shared preferences, and the key helper writes them. The main looper clock is moved with
 * idleFor, so the double-press window (400 ms unless key_pref_double_tap_detect_time_ms changes
 * it) and the one-second skip of undo echoes are hit to the millisecond.
 */
package com.velterix.bluetoothearphone;

import static android.view.KeyEvent.*;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;

import com.velterix.bluetooth.earphonf.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VolumeKeyTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    @Before
    public void startService() {
        // Music volume starts at 5 before each test so undone presses can be checked against it; a
        // fresh service is created each time.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        Robolectric.buildService(VolumeKeyService.class).create();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Turns on the key's customisation in the state; a null action keeps the list default. */
    private void key(String prefix, String key, KeyAction single, KeyAction twice) {
        // Names join prefix and key: prefix lock_ with key volume_up gives
        // key_enable_customize_lock_volume_up and key_list_lock_single_tap_skip_tracks_volume_up.
        SharedPreferences.Editor e = prefs.edit().putBoolean("key_enable_customize_" + prefix + key, true);
        // The action is stored as its key code in string form, as a list preference stores its
        // values.
        if (single != null) e.putString("key_list_" + prefix + "single_tap_skip_tracks_" + key, "" + single.getKeyCode());
        if (twice != null) e.putString("key_list_" + prefix + "double_tap_skip_tracks_" + key, "" + twice.getKeyCode());
        e.commit();
    }

    /** A key press as the system reports it: the music volume moves one step and is broadcast. */
    private void press(int direction) {
        int old = volume();
        // Setting the stream first keeps getStreamVolume in step with the new value the broadcast
        // reports.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, old + direction, 0);
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC)
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", old + direction)
                .putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", old));
        // idle(0) runs the receiver without moving the clock, so no waiting double-press timer
        // fires early.
        idle(0);
    }

    private int volume() {
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /** Key codes of the media keys sent since the last call; each must be a down / up pair. */
    private List<Integer> mediaKeys() {
        List<KeyEvent> events = shadowOf(audio).getDispatchedMediaKeyEvents();
        List<Integer> codes = new ArrayList<>();
        // Events are taken in down and up pairs; an odd count makes get(i + 1) throw and fail the
        // test. Each code is taken from the up event.
        for (int i = 0; i < events.size(); i += 2) {
            assertEquals(ACTION_DOWN, events.get(i).getAction());
            assertEquals(ACTION_UP, events.get(i + 1).getAction());
            codes.add(events.get(i + 1).getKeyCode());
        }
        shadowOf(audio).clearDispatchedMediaKeyEvents();
        return codes;
    }

    @Test
    public void pressesDoTheChosenActions() {
        key("", "volume_up", KeyAction.NEXT_TRACK, KeyAction.SHOW_WIDGET);
        key("", "volume_down", null, null);
        prefs.edit().putInt("key_pref_vibrate_double_press", 60).commit();
        // BLUETOOTH_CONNECT is granted and an ACL connected broadcast is sent so that a connected
        // device exists when SHOW_WIDGET later opens the pop-up with ITEM.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Robolectric.buildService(BluetoothService.class).create();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));

        // Up is pressed, then 400 ms pass with no second press, so the single action NEXT_TRACK is
        // sent and the volume goes from 6 back to 5.
        press(1);
        idle(400);
        assertEquals(asList(KEYCODE_MEDIA_NEXT), mediaKeys());
        assertEquals(5, volume()); // undone

        press(-1); // single press defaults to DEFAULT: the change stays
        idle(400);
        assertEquals(emptyList(), mediaKeys());
        assertEquals(4, volume());

        // Two quick up presses from 4 form a double press: SHOW_WIDGET vibrates for the stored 60
        // ms and opens the pop-up.
        press(1);
        press(1);
        assertEquals(4, volume()); // both presses undone
        assertEquals(60, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceInfoActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasExtra("ITEM"));
    }

    @Test
    public void secondPressWithinDetectTimeIsDoublePress() {
        key("", "volume_up", KeyAction.NEXT_TRACK, KeyAction.PREVIOUS_TRACK);
        key("", "volume_down", KeyAction.STOP, KeyAction.PAUSE);
        press(1);
        // At 399 ms the window is still open, so the second press makes a double press and only
        // PREVIOUS_TRACK is sent, with no NEXT_TRACK before it.
        idle(399);
        press(1);
        assertEquals(asList(KEYCODE_MEDIA_PREVIOUS), mediaKeys());

        // Each case starts 1100 ms after the last, longer than the window and the one-second skip
        // shown in undoEchoIsSkippedForOneSecond, so earlier presses cannot affect it.
        idle(1100);
        press(1);
        // At 399 ms nothing has been sent; one more millisecond reaches the end of the window and
        // NEXT_TRACK goes out.
        idle(399);
        assertEquals(emptyList(), mediaKeys());
        idle(1);
        assertEquals(asList(KEYCODE_MEDIA_NEXT), mediaKeys());

        idle(1100); // the other key ends the wait at once
        press(1);
        press(-1);
        assertEquals(asList(KEYCODE_MEDIA_NEXT), mediaKeys());
        // The down press then waits out its own window and, with no second press, sends STOP.
        idle(400);
        assertEquals(asList(KEYCODE_MEDIA_STOP), mediaKeys());

        // With a 200 ms window, the single action is out by 200 ms instead of 400.
        prefs.edit().putInt("key_pref_double_tap_detect_time_ms", 200).commit();
        idle(1100);
        press(-1);
        idle(200);
        assertEquals(asList(KEYCODE_MEDIA_STOP), mediaKeys());
    }

    @Test
    public void screenStatePicksTheKeys() {
        key("", "volume_up", KeyAction.NEXT_TRACK, null);
        // The same key has three sets: no prefix when unlocked, lock_ when the keyguard is locked,
        // and screen_off_ when the screen is off.
        key("lock_", "volume_up", KeyAction.PAUSE, null);
        key("screen_off_", "volume_up", KeyAction.STOP, null);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        // Screen off while locked selects the screen_off_ set, so STOP is sent rather than PAUSE.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        press(1);
        idle(400);
        assertEquals(asList(KEYCODE_MEDIA_STOP), mediaKeys());

        // Once the screen is on but still locked, the lock_ set applies.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        press(1);
        idle(400);
        assertEquals(asList(KEYCODE_MEDIA_PAUSE), mediaKeys());

        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(false);
        press(1);
        idle(400);
        assertEquals(asList(KEYCODE_MEDIA_NEXT), mediaKeys());

        idle(1100);
        press(-1); // volume down is not customised: left to the system
        idle(400);
        assertEquals(emptyList(), mediaKeys());
        assertEquals(4, volume());
    }

    @Test
    public void undoEchoIsSkippedForOneSecond() {
        key("", "volume_up", KeyAction.NEXT_TRACK, null);
        key("", "volume_down", KeyAction.STOP, null);
        press(1);
        idle(400);
        press(-1); // the system reporting the undo
        idle(400);
        assertEquals(asList(KEYCODE_MEDIA_NEXT), mediaKeys());
        press(-1); // one echo per undone press only
        idle(400);
        assertEquals(asList(KEYCODE_MEDIA_STOP), mediaKeys());
        // Undoing STOP would echo as an up press; after 1001 ms the up press is no longer skipped
        // and sends NEXT_TRACK.
        idle(1001);
        press(1);
        idle(400);
        assertEquals(asList(KEYCODE_MEDIA_NEXT), mediaKeys());
    }

    @Test
    public void settingsPageShowsAndResetsTheChoices() {
        // The stored 7 is expected to read as Show the battery pop-up. The customise switch for
        // this entry is left off so the test can turn it on later.
        prefs.edit().putString("key_list_lock_single_tap_skip_tracks_volume_up", "7")
                .putBoolean("key_enable_customize_screen_off_volume_down", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The volume key page is opened through the bottom navigation, and idling lets the
        // fragment transaction commit.
        activity.findViewById(R.id.navigation_volume_key).performClick();
        idle(100);
        VolumeKeyPreferenceFragment page = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof VolumeKeyPreferenceFragment) page = (VolumeKeyPreferenceFragment) f;
        PreferenceGroup screen = page.getPreferenceScreen();
        // Indices 0 to 5 hold the key and screen combinations; index 6 is a group whose first
        // entry resets them.
        assertEquals(7, screen.getPreferenceCount());
        assertEquals("Volume up - Screen locked", screen.getPreference(1).getTitle());
        assertEquals("Volume down - Screen off", screen.getPreference(5).getTitle());

        ListPreference single = page.findPreference("key_list_lock_single_tap_skip_tracks_volume_up");
        assertEquals("Show the battery pop-up", single.getSummary());
        assertEquals(R.drawable.ic_action_show_widget, shadowOf(single.getIcon()).getCreatedFromResId());
        // The list stays disabled until its customise checkbox is on; one click on the checkbox
        // both enables the list and stores true.
        assertFalse(single.isEnabled());
        ((CheckBoxPreference) page.findPreference("key_enable_customize_lock_volume_up")).performClick();
        assertTrue(single.isEnabled());
        assertTrue(prefs.getBoolean("key_enable_customize_lock_volume_up", false));

        ListPreference twice = page.findPreference("key_list_screen_off_double_tap_skip_tracks_volume_down");
        assertEquals("No action", twice.getSummary());
        // There are six choices; position 5, picked below, is expected to be stored as the string
        // 5 with Pause as the summary.
        assertEquals(6, twice.getEntries().length);
        twice.performClick();
        idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 5, 5);
        idle(100);
        assertEquals("Pause", twice.getSummary());
        assertEquals(R.drawable.ic_action_media_pause, shadowOf(twice.getIcon()).getCreatedFromResId());
        assertEquals("5", prefs.getString("key_list_screen_off_double_tap_skip_tracks_volume_down", null));

        ((PreferenceGroup) screen.getPreference(6)).getPreference(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the reset confirmed just above before its effects are checked.
        idle(0);
        assertFalse(prefs.getBoolean("key_enable_customize_lock_volume_up", false));
        assertFalse(prefs.getBoolean("key_enable_customize_screen_off_volume_down", false));
        // The preference is looked up again rather than reusing single, so the check reads
        // whatever the page holds after the reset.
        single = page.findPreference("key_list_lock_single_tap_skip_tracks_volume_up");
        assertEquals("System default", single.getSummary());
        twice = page.findPreference("key_list_screen_off_double_tap_skip_tracks_volume_down");
        assertEquals("No action", twice.getSummary());
        assertEquals(7, page.getPreferenceScreen().getPreferenceCount());
    }
}
