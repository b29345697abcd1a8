package com.velterix.bluetoothearphone;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.velterix.bluetooth.earphonf.R;

/**
 * Quick Settings tiles exist only from API 24. The tile mirrors the "key_pref_enable_service"
 * preference, which onClick writes and refreshTile reads, so both must use the same key.
 */
@TargetApi(Build.VERSION_CODES.N)
public class QuickSettingTileService extends TileService {

    private void refreshTile() {
        Tile tile = getQsTile();
        if (tile != null) {
            // A missing preference counts as enabled, so a fresh install shows the tile active.
            boolean isServiceEnabled = PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("key_pref_enable_service", true);
            tile.setState(isServiceEnabled ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            tile.updateTile();
        }
    }

    @Override
    public void onTileAdded() {
        refreshTile();
    }

    @Override
    public void onStartListening() {
        refreshTile();
    }

    @Override
    public void onStopListening() {
    }

    @Override
    public void onClick() {
        Tile tile = getQsTile();
        int oldState = tile.getState();
        // Unavailable or any other state is ignored, so a click never toggles a tile the system
        // shows as disabled.
        if (oldState != Tile.STATE_ACTIVE && oldState != Tile.STATE_INACTIVE) {
            return;
        }
        int newState = oldState == Tile.STATE_ACTIVE ? Tile.STATE_INACTIVE : Tile.STATE_ACTIVE;
        tile.setState(newState);
        tile.updateTile();
        boolean isServiceEnabled = newState == Tile.STATE_ACTIVE;
        Intent intent = new Intent();
        intent.setAction(isServiceEnabled ?
                "SummyApplications.BluetoothEarphone.Service.On" :
                "SummyApplications.BluetoothEarphone.Service.Off");
        sendBroadcast(intent);
        String toastText = getString(R.string.app_name) + " " +
                (isServiceEnabled ? getString(R.string.bluetooth_battery_service_on) :
                        getString(R.string.bluetooth_battery_service_off));
        me.drakeet.support.toast.ToastCompat.makeText(this,
                toastText, Toast.LENGTH_SHORT).show();
        // Stored last; the next onStartListening reads it back to set the tile state.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("key_pref_enable_service", isServiceEnabled);
        editor.apply();
    }

    @Override
    public void onTileRemoved() {
    }
}
