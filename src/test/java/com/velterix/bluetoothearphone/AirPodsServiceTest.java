/*
 * Robolectric tests for AirPodsService that feed synthetic Apple BLE adverts through the shadow LE
 * scanner's registered callback. They check the battery notification, the battery and connectivity
 * broadcasts, stored levels, the pop-up activity and timer alerts. Each test starts the service
 * and reports an ACL connection for A before scanning, since scan needs a registered callback.
 * Helpers shared with BluetoothServiceTest send broadcasts, read notifications and set or take
 * timers. Static service state is reset before each test, and the service is destroyed after it.
 */
package com.velterix.bluetoothearphone;

import static com.velterix.bluetoothearphone.BluetoothServiceTest.device;
import static com.velterix.bluetoothearphone.BluetoothServiceTest.lastBroadcast;
import static com.velterix.bluetoothearphone.BluetoothServiceTest.notice;
import static com.velterix.bluetoothearphone.BluetoothServiceTest.send;
import static com.velterix.bluetoothearphone.BluetoothServiceTest.takeTimer;
import static com.velterix.bluetoothearphone.BluetoothServiceTest.timers;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import androidx.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
public class AirPodsServiceTest {
    private static final String A = "AA:BB:CC:DD:EE:01";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AirPodsService> service;

    @Before
    public void setUp() throws Exception {
        // The service keeps these in static fields, which can carry over between tests in one run,
        // so each test starts with no connected device and no remembered adverts.
        field("connectedName").set(null, null);
        field("connectedAddress").set(null, null);
        ((List<?>) field("recentScanResults").get(null)).clear();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Install-time grants of the manifest's normal permissions (target SDK 30).
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
    }

    @After
    public void tearDown() {
        // Stops the service so its scan callback and receivers do not reach the next test; a test
        // that destroys it itself sets the field to null.
        if (service != null) service.destroy();
    }

    private static Field field(String name) throws Exception {
        Field f = AirPodsService.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private void start() {
        service = Robolectric.buildService(AirPodsService.class).create();
        send(BluetoothDevice.ACTION_ACL_CONNECTED, device(A, "AirPods Pro", true));
    }

    private static ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    /** Feeds an advert whose Apple (id 76) payload starts with the given hex, zero padded to 27 bytes. */
    private static void scan(int rssi, String address, String hex) throws Exception {
        // 31 bytes: a length byte of 30, type 0xFF manufacturer data, company id 76 as a
        // little-endian 16-bit value in bytes 2 and 3 (byte 3 stays 0), then 27 payload bytes from
        // index 4.
        byte[] bytes = new byte[31];
        bytes[0] = 30;
        bytes[1] = (byte) 0xFF;
        bytes[2] = 76;
        // Two hex digits per payload byte, so hex must have an even length of at most 54 digits to
        // fit the 27 payload bytes.
        for (int i = 0; i < hex.length(); i += 2) {
            bytes[4 + i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        // parseFromBytes is a hidden framework method, so it is called by reflection.
        ScanRecord record = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class)
                .invoke(null, (Object) bytes);
        ScanResult result = new ScanResult(device(address, "AirPods Pro", true), record, rssi,
                SystemClock.elapsedRealtimeNanos());
        // Delivers the result to the first registered callback, which needs a running scan; with
        // none, next() throws.
        scanner().getScanCallbacks().iterator().next()
                .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Per-byte layout: byte 12 right, 13 left, 14 case. */
    private static String perByte(int left, int right, int aCase) {
        // The 12-digit prefix fills payload bytes 0 to 5 and %012d adds six zero bytes, so right
        // lands at byte 12; for example perByte(50, 60, 100) ends in 3C3264, with right's 60
        // first.
        return String.format("071901022055%012d%02X%02X%02X", 0, right, left, aCase);
    }

    /** Levels and charging flags (left, right, case) of the last AIR_PODS_BATTERY_INFO broadcast. */
    private static String info() {
        Intent i = lastBroadcast("AIR_PODS_BATTERY_INFO");
        return i == null ? null : i.getIntExtra("StatusLeftBatteryLevel", 0) + " "
                + i.getIntExtra("StatusRightBatteryLevel", 0) + " " + i.getIntExtra("StatusCaseBatteryLevel", 0) + " "
                + i.getBooleanExtra("StatusLeftBatteryCharging", false) + " "
                + i.getBooleanExtra("StatusRightBatteryCharging", false) + " "
                + i.getBooleanExtra("StatusCaseBatteryCharging", false);
    }

    @Test
    public void scanResultReachesNotificationBroadcastDatabaseAndPopUp() throws Exception {
        new DeviceDatabase(app).insertDevice(new EarphoneDevice("AirPods Pro", A));
        start();
        assertTrue(lastBroadcast("AIR_PODS_CONNECTIVITY_INFO").getBooleanExtra("StatusConnect", false));
        // Nibble layout, flipped (byte 5 bit 0x20): left 8 -> 85, right 7 -> 75, charging left + case.
        scan(-50, A, "0719010E202B7852");
        assertEquals("AirPods Pro Battery", notice(0, Notification.EXTRA_TITLE));
        assertEquals("Left: 85% Right: 75% Case: 25% ", notice(0, Notification.EXTRA_TEXT));
        assertEquals("85 75 25 true false true", info());
        assertArrayEquals(new int[]{85, 75, 25}, new DeviceDatabase(app).loadDevices().get(0).getBatteryLevels());
        // The first started activity is the pop-up, carrying the device with its new levels under
        // ITEM.
        Intent popUp = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceInfoActivity.class.getName(), popUp.getComponent().getClassName());
        assertEquals(85, ((EarphoneDevice) popUp.getSerializableExtra("ITEM")).getBatteryLevels()[0]);

        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, device(A, "AirPods Pro", true));
        assertNull(notice(0, Notification.EXTRA_TEXT));
        assertFalse(lastBroadcast("AIR_PODS_CONNECTIVITY_INFO").getBooleanExtra("StatusConnect", true));
        service.destroy();
        service = null;
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void scanFollowsScreenServiceSwitchAndBluetooth() throws Exception {
        start();
        String[] actions = {Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON,
                "SummyApplications.BluetoothEarphone.Service.Off", "SummyApplications.BluetoothEarphone.Service.On"};
        // SCREEN_OFF and the service-off action stop the scan (0 callbacks), while SCREEN_ON and
        // service-on restart it (1). Hence i % 2 is the expected count, and the action names the
        // failing step.
        for (int i = 0; i < actions.length; i++) {
            send(new Intent(actions[i]));
            assertEquals(actions[i], i % 2, scanner().getScanCallbacks().size());
        }
        // With power saving off, the screen turning off no longer stops the scan.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_pref_enable_power_save", false).commit();
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(1, scanner().getScanCallbacks().size());

        scan(-50, A, perByte(50, 50, 50));
        assertNotNull(notice(0, Notification.EXTRA_TEXT));
        // Bluetooth turning off both stops the scan and takes down the battery notification.
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals(0, scanner().getScanCallbacks().size());
        assertNull(notice(0, Notification.EXTRA_TEXT));
    }

    @Test
    public void payloadLayoutsUnknownLevelsAndChargingBits() throws Exception {
        timers("'" + A + "',0,1,3,1,20"); // case falls to 20
        start();
        // Per-byte: right 0xF0 -> 112 clamped to 100 and charging, left 0x32 -> 50, case 0xFF unknown.
        scan(-50, A, "071901022055000000000000F032FF");
        assertEquals("50 100 -1 false true false", info());
        assertNull(takeTimer()); // an unknown case level is no fall
        // Nibble, not flipped: left 0 -> 5, right 0xC -> 100, case 0xF unknown, charging bit 4 = case.
        scan(-50, A, "0719010E205B0C4F");
        assertEquals("5 100 -1 false false true", info());
    }

    @Test
    public void rssiThresholdAndStrongestRecentResultWins() throws Exception {
        start();
        // -70 is below the default RSSI threshold, so no battery broadcast is made.
        scan(-70, A, perByte(50, 50, 50));
        assertNull(info());
        // Lowering the threshold to -80 lets the same -70 advert through on the next scan.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_pref_list_airpods_rssi", "-80").commit();
        scan(-70, A, perByte(50, 50, 50));
        assertEquals("50 50 50 false false false", info());
        // At -40 the second address becomes the strongest recent result, so its levels are
        // reported.
        scan(-40, "AA:BB:CC:DD:EE:02", perByte(60, 60, 60));
        assertEquals("60 60 60 false false false", info());
        // A weaker advert from another address loses to the strongest recent one...
        scan(-50, A, perByte(70, 70, 70));
        assertEquals("60 60 60 false false false", info());
        // ...but a newer advert from the strongest address replaces it.
        scan(-60, "AA:BB:CC:DD:EE:02", perByte(80, 80, 80));
        assertEquals("80 80 80 false false false", info());
    }

    @Test
    public void timersFireOncePerCrossingWith10PointHysteresisClampedAt0() throws Exception {
        // Left rises to 80 (re-arms at 70), right rises to 5 (re-arms only at 0).
        timers("'" + A + "',0,1,1,0,80", "'" + A + "',1,1,2,0,5");
        start();
        // {left, right, threshold shown by the alert or -1 for none}
        int[][] steps = {{50, 0, -1}, {80, 0, 80}, {71, 0, -1}, {80, 0, -1}, {70, 0, -1}, {80, 0, 80},
                {80, 5, 5}, {80, 1, -1}, {80, 5, -1}, {80, 0, -1}, {80, 5, 5}};
        alerts(steps);
    }

    /** Steps of {left, right, threshold shown by the alert or -1 for none}, fed as per-byte adverts. */
    private static void alerts(int[][] steps) throws Exception {
        for (int[] s : steps) {
            scan(-50, A, perByte(s[0], s[1], 100));
            // Each step takes the queued timer, so a step that expects no alert must leave none;
            // the message names the step by its levels.
            assertEquals(s[0] + "/" + s[1], s[2] < 0 ? null : "Battery: " + s[2] + "%", takeTimer());
        }
    }

    @Test
    public void bothBudsTimerFiresOnceWhenEitherFallsAndReArmsWhenBothAreBack() throws Exception {
        timers("'" + A + "',0,1,0,1,20"); // both buds fall to 20
        start();
        // 50/50 gives nothing, and 15/50 fires at 20. 15/60 stays quiet while the left bud is
        // still low. 35/60 re-arms with both at or above 20 + 10 = 30, and 60/10 fires again on
        // the right bud.
        alerts(new int[][] {{50, 50, -1}, {15, 50, 20}, {15, 60, -1}, {35, 60, -1}, {60, 10, 20}});
    }
}
