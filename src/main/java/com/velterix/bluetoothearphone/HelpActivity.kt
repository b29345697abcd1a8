/*
 * Shows the help screen and, once in onCreate, appends three Bluetooth adapter capability flags as
 * true or false to the ends of their labels' layout texts.
 */
package com.velterix.bluetoothearphone

import android.bluetooth.BluetoothManager
import android.os.Bundle
import android.widget.TextView
import com.velterix.bluetooth.earphonf.R

class HelpActivity : SystemBaseActivity() {

    // Appends the adapter's advertising/scan capability flags to the label texts.
    private fun updateCapabilityText() {
        // These lookups only find views after setContentView has run, which is why onCreate sets
        // the layout before calling this method.
        val tvMultipleAdvertisement = findViewById<TextView>(R.id.tv_isMultipleAdvertisementSupported)
        val tvFiltering = findViewById<TextView>(R.id.tv_isOffloadedFilteringSupported)
        val tvScanBatching = findViewById<TextView>(R.id.tv_isOffloadedScanBatchingSupported)

        // Without a Bluetooth service or adapter, each label gets "- (false)" in place of a flag value.
        val btAdapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
        if (btAdapter != null) {
            // Each label keeps its existing text and adds the flag after it, so calling this again
            // would add the value twice, e.g. a label ending in true would then end in truetrue.
            tvMultipleAdvertisement.text = "${tvMultipleAdvertisement.text}${btAdapter.isMultipleAdvertisementSupported}"
            tvFiltering.text = "${tvFiltering.text}${btAdapter.isOffloadedFilteringSupported}"
            tvScanBatching.text = "${tvScanBatching.text}${btAdapter.isOffloadedScanBatchingSupported}"
        } else {
            tvMultipleAdvertisement.text = "${tvMultipleAdvertisement.text}- (false)"
            tvFiltering.text = "${tvFiltering.text}- (false)"
            tvScanBatching.text = "${tvScanBatching.text}- (false)"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)

        updateCapabilityText()
    }
}
