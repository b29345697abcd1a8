package com.velterix.bluetoothearphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Starts all three background services on any broadcast that has an action. Each start is tried
 * separately, so one failure does not stop the others.
 */
public class Starter extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d("Starter", "onReceive");
        if (intent.getAction() == null) {
            return;
        }
        try {
            context.startService(new Intent(context, AirPodsService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            context.startService(new Intent(context, BluetoothService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            context.startService(new Intent(context, VolumeKeyService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
