/*
 * Returns the device's bonded Bluetooth devices from the default adapter and logs each one. It
 * returns null when the Bluetooth system service is absent or any exception occurs.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import java.util.Set;

public class BluetoothUtils {

	public static Set<BluetoothDevice> getPairedDevices(Context context){
		BluetoothManager mBluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
		// Without a Bluetooth system service the method stops early and returns null.
		if (mBluetoothManager == null) {
			return null;
		}

		// Any exception is caught and leads to a null result, including a NullPointerException
		// from a null default adapter.
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
			// This check only guards the logging, so an empty bonded set is still returned as an
			// empty set, not null.
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice device : pairedDevices) {
					Log.v("Bluetooth", "paired device: "+device.getName()+""+device.getAddress());
				}
			}
			return pairedDevices;
		}catch(Exception e){
			e.printStackTrace();
		}
        return null;
	}
}
