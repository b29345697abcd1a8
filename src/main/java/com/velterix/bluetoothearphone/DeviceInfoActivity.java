package com.velterix.bluetoothearphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

/**
 * Battery pop-up. Shows DeviceInfoDialog for the device passed under "ITEM" and finishes when the
 * dialog is dismissed or a CLOSE_BATTERY_WIDGET broadcast arrives.
 */
public class DeviceInfoActivity extends SystemBaseActivity {
    private static final String TAG = DeviceInfoActivity.class.getSimpleName();

    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("CLOSE_BATTERY_WIDGET".equals(intent.getAction())) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ContextCompat.registerReceiver(this, closeReceiver,
                new IntentFilter("CLOSE_BATTERY_WIDGET"), ContextCompat.RECEIVER_NOT_EXPORTED);

        EarphoneDevice device = (EarphoneDevice) getIntent().getSerializableExtra("ITEM");
        if (device == null) {
            finish();
            return;
        }

        // After a recreation the fragment manager brings the dialog back by itself.
        DeviceInfoDialog dialog = (DeviceInfoDialog) getSupportFragmentManager().findFragmentByTag(TAG);
        if (dialog == null) {
            dialog = DeviceInfoDialog.newInstance(device);
            dialog.show(getSupportFragmentManager(), TAG);
        }
        dialog.setDismissListener(new DeviceInfoDialog.DismissCallback() {
            @Override
            public void onDismiss() {
                // The dialog also reports its onDestroy, which a recreation passes through too.
                if (!isChangingConfigurations()) finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(closeReceiver);
        super.onDestroy();
    }
}
