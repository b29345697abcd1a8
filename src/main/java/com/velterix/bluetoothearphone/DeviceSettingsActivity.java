package com.velterix.bluetoothearphone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.velterix.bluetooth.earphonf.R;

/**
 * Settings of one device, started by MainActivity for result with the device under "ITEM": its
 * battery timers, in two slots. Save stores them in TimerDatabase, tells the services with
 * notify_timer_setting_changed and returns RESULT_OK with EXTRA_ITEM_UPDATED false. The remove
 * button returns RESULT_OK with EXTRA_ITEM_UPDATED true and EXTRA_ITEM so that MainActivity takes
 * the device off the list. Back returns no result.
 */
public class DeviceSettingsActivity extends SystemBaseActivity {

    private static final int[] TIMER_SLOT_IDS = {R.id.timer_slot_1, R.id.timer_slot_2};

    private EarphoneDevice device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_settings);

        device = (EarphoneDevice) getIntent().getSerializableExtra("ITEM");
        if (device == null) {
            finish();
            return;
        }

        TextView nameText = findViewById(R.id.tv_device_name);
        nameText.setText(device.getName());
        TextView addressText = findViewById(R.id.tv_device_address);
        addressText.setText(device.getAddress());

        // The slots open with this device's stored timers, else switched off.
        TimerRecord stored = null;
        for (TimerRecord timer : new TimerDatabase(this).loadAll()) {
            if (timer.mac.equals(device.getAddress())) stored = timer;
        }
        for (int i = 0; i < TIMER_SLOT_IDS.length; i++) {
            View slot = findViewById(TIMER_SLOT_IDS[i]);
            CheckBox enable = slot.findViewById(R.id.checkbox_timer_enable);
            enable.setText(getString(R.string.device_settings_timer, i + 1));
            if (stored == null || i >= stored.timerEnabled.length) continue;

            enable.setChecked(stored.timerEnabled[i]);
            ((Spinner) slot.findViewById(R.id.spinner_timer_target)).setSelection(stored.timerTarget[i].ordinal());
            ((Spinner) slot.findViewById(R.id.spinner_timer_type)).setSelection(stored.timerType[i].ordinal());
            // Thresholds go from 10% to 100% in steps of 10.
            ((Spinner) slot.findViewById(R.id.spinner_timer_level)).setSelection(stored.batteryLevels[i][0] / 10 - 1);
        }

        findViewById(R.id.button_save_timers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimerRecord timer = new TimerRecord(device.getAddress(), TIMER_SLOT_IDS.length);
                for (int i = 0; i < TIMER_SLOT_IDS.length; i++) {
                    View slot = findViewById(TIMER_SLOT_IDS[i]);
                    timer.timerEnabled[i] = ((CheckBox) slot.findViewById(R.id.checkbox_timer_enable)).isChecked();
                    timer.timerTarget[i] = TimerRecord.Target.values()[
                            ((Spinner) slot.findViewById(R.id.spinner_timer_target)).getSelectedItemPosition()];
                    timer.timerType[i] = TimerRecord.TimerType.values()[
                            ((Spinner) slot.findViewById(R.id.spinner_timer_type)).getSelectedItemPosition()];
                    timer.batteryLevels[i][0] = (((Spinner) slot.findViewById(R.id.spinner_timer_level)).getSelectedItemPosition() + 1) * 10;
                }
                new TimerDatabase(DeviceSettingsActivity.this).saveTimers(timer);

                // Running services reload their timers.
                Intent changed = new Intent("notify_timer_setting_changed");
                changed.setPackage(getPackageName());
                sendBroadcast(changed);

                finishWithDevice(false);
            }
        });

        findViewById(R.id.button_remove_device).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithDevice(true);
            }
        });
    }

    /**
     * Returns RESULT_OK with the device. EXTRA_ITEM_UPDATED true takes it off MainActivity's list.
     */
    private void finishWithDevice(boolean removed) {
        Intent data = new Intent();
        data.putExtra("EXTRA_ITEM_UPDATED", removed);
        data.putExtra("EXTRA_ITEM", device);
        setResult(RESULT_OK, data);
        finish();
    }
}
