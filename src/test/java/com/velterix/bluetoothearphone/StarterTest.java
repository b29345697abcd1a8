/*
 * Sends ACTION_BOOT_COMPLETED to the app, idles the main looper so the receiver runs, then
 * collects the class names of all started services and expects exactly AirPodsService,
 * BluetoothService and VolumeKeyService in any order.
 */
package com.velterix.bluetoothearphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StarterTest {
    @Test
    public void bootCompletedStartsTheThreeServices() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Set<String> started = new HashSet<>();
        // Because a set is compared, starting one service twice would still pass.
        for (Intent i : shadowOf(app).getAllStartedServices()) started.add(i.getComponent().getClassName());
        assertEquals(Set.of(AirPodsService.class.getName(), BluetoothService.class.getName(),
                VolumeKeyService.class.getName()), started);
    }
}
