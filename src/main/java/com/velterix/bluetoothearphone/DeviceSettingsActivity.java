package com.velterix.bluetoothearphone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velterix.bluetooth.earphonf.R;

/**
 * Settings of one device, started by MainActivity for result with the device under "ITEM". The
 * remove button returns RESULT_OK with EXTRA_ITEM_UPDATED and EXTRA_ITEM so that MainActivity takes
 * the device off the list. Back returns no result.
 */
public class DeviceSettingsActivity extends SystemBaseActivity {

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

        TextView nameText = (TextView) findViewById(R.id.tv_device_name);
        nameText.setText(device.getName());
        TextView addressText = (TextView) findViewById(R.id.tv_device_address);
        addressText.setText(device.getAddress());

        findViewById(R.id.button_remove_device).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent data = new Intent();
                data.putExtra("EXTRA_ITEM_UPDATED", true);
                data.putExtra("EXTRA_ITEM", device);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
