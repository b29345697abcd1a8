/*
 * Drives the quick-settings tile service under Robolectric. It checks that a click flips the
 * switch stored under key_pref_enable_service in default shared preferences, moves the tile
 * between active and inactive, sends the matching on or off broadcast (found through
 * BluetoothServiceTest.lastBroadcast) and shows a toast. The second test also expects a tile
 * forced into the unavailable state to ignore clicks entirely.
 */
package com.velterix.bluetoothearphone;

import static com.velterix.bluetoothearphone.BluetoothServiceTest.lastBroadcast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.service.quicksettings.Tile;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuickSettingTileServiceTest {
    /**
     * Broadcast actions the tile is expected to send when the service turns on or off; each is
     * passed to lastBroadcast to find the last such broadcast.
     */
    private static final String ON = "SummyApplications.BluetoothEarphone.Service.On";
    private static final String OFF = "SummyApplications.BluetoothEarphone.Service.Off";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Creates the service and calls onStartListening, as the system does before showing a tile;
     * every test reads the tile state only after this.
     */
    private QuickSettingTileService listeningTile() {
        QuickSettingTileService tile = Robolectric.buildService(QuickSettingTileService.class).create().get();
        tile.onStartListening();
        return tile;
    }

    @Test
    public void clickTurnsServiceOffWithBroadcastAndToast() {
        QuickSettingTileService tile = listeningTile();
        // Nothing is stored yet and the tile is expected to start active, so an unset switch
        // counts as on.
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        // The default of true makes this fail unless false was actually written by the click.
        assertFalse(prefs.getBoolean("key_pref_enable_service", true));
        assertNotNull(lastBroadcast(OFF));
        assertEquals("Bluetooth Earphone Battery is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tileFollowsStoredSwitchAndIgnoresUnavailableState() {
        prefs.edit().putBoolean("key_pref_enable_service", false).commit();
        QuickSettingTileService tile = listeningTile();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onClick();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertTrue(prefs.getBoolean("key_pref_enable_service", false));
        assertNotNull(lastBroadcast(ON));
        assertEquals("Bluetooth Earphone Battery is on", ShadowToast.getTextOfLatestToast());

        // The unavailable state is forced by hand, and broadcasts are cleared first so that the
        // zero count proves this click sent nothing and left the stored true alone.
        tile.getQsTile().setState(Tile.STATE_UNAVAILABLE);
        shadowOf(app).clearBroadcastIntents();
        tile.onClick();
        assertEquals(Tile.STATE_UNAVAILABLE, tile.getQsTile().getState());
        assertEquals(0, shadowOf(app).getBroadcastIntents().size());
        assertTrue(prefs.getBoolean("key_pref_enable_service", false));
    }
}
