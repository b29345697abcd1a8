/*
 * Drives BluetoothService under Robolectric by sending it the system's Bluetooth broadcasts, then
 * checks what it produces: notifications, app broadcasts, database rows, a pop-up activity and the
 * main screen's device list. The static helpers build shadow devices, send an intent and run the
 * main looper so receivers finish before the next assertion, and read back the latest broadcast or
 * notification; MainActivityTest reuses several of them. Timer records are written straight into
 * the SQLite file the service reads. The service controller sits in a field so tearDown destroys
 * whichever instance is current, including one re-created partway through a test.
 */
package com.velterix.bluetoothearphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.View;

import com.velterix.bluetooth.earphonf.R;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
    /**
     * The one earphone address used by every test here.
     */
    private static final String B = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<BluetoothService> service;

    @After
    public void tearDown() {
        // The field is null when a test never built a service. A test that restarts the service
        // reassigns the field, so only the latest instance is destroyed here.
        if (service != null) service.destroy();
    }

    static BluetoothDevice device(String address, String name, boolean airPods) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(d).setName(name);
        if (airPods) {
            // Only when airPods is set does the device carry this single fixed service UUID. Plain
            // earphones keep no UUIDs.
            shadowOf(d).setUuids(new ParcelUuid[]{ParcelUuid.fromString("74ec2172-0bad-4d01-8f77-997b2be0722a")});
        }
        return d;
    }

    static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling the main looper runs every registered receiver before returning, so the
        // assertions right after a send see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void send(String action, BluetoothDevice d) {
        send(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
    }

    static Intent lastBroadcast(String action) {
        List<Intent> all = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Walks from the newest intent backwards so the most recent one with the action is
        // returned. Returns null when none was sent.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (action.equals(all.get(i).getAction())) return all.get(i);
        }
        return null;
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static String notice(int id, String key) {
        Notification n = shadowOf(notifications()).getNotification(id);
        // A missing notification gives null. A notification without that extra gives the text
        // "null" instead, because String.valueOf is applied to the null value.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(key));
    }

    /** Text of the timer alert (id 1), which is then dismissed so the next one shows. */
    static String takeTimer() {
        String text = notice(1, Notification.EXTRA_TEXT);
        // Cancelling id 1 makes the next call see only an alert posted after this one. Otherwise a
        // loop step would read the previous step's alert again.
        notifications().cancel(1);
        return text;
    }

    /** Rows of table_timer_list: mac, slot, enable, target ordinal, type ordinal, level. */
    static void timers(String... rows) {
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("database.db", 0, null);
        // SQLiteOpenHelper treats a file at user_version 0 as new and calls onCreate. Setting 1
        // stops a helper at version 1 from doing that.
        db.setVersion(1);
        db.execSQL("create table if not exists table_timer_list(mac text, slot integer, enable integer, "
                + "target integer, type integer, battery_level integer)");
        // Each row string is spliced into the SQL verbatim. Text values such as the mac must
        // therefore carry their own quotes, as in "'" + B + "'".
        for (String row : rows) db.execSQL("insert into table_timer_list values(" + row + ")");
        db.close();
    }

    private void start() {
        service = Robolectric.buildService(BluetoothService.class).create();
        // The service must see an ACL connect for B before level broadcasts, so it treats the
        // earphone as connected.
        send(BluetoothDevice.ACTION_ACL_CONNECTED, device(B, "Buds", false));
    }

    private void level(int level) {
        level(B, "Buds", level);
    }

    /** The system's battery broadcast of a plain earphone. */
    static void level(String address, String name, int level) {
        // Uses the raw action and extra strings. The device has no UUIDs, so the service handles
        // it as a plain earphone.
        send(new Intent("android.bluetooth.device.action.BATTERY_LEVEL_CHANGED")
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device(address, name, false))
                .putExtra("android.bluetooth.device.extra.BATTERY_LEVEL", level));
    }

    @Test
    public void plainEarphoneLevelReachesNotificationDatabasePopUpAndListAlsoAfterRestart() {
        // The device is stored before the service starts, so level changes update an existing row.
        new DeviceDatabase(app).insertDevice(new EarphoneDevice("Buds", B));
        start();
        assertTrue(lastBroadcast("BLUETOOTH_CONNECTIVITY_INFO").getBooleanExtra("StatusConnect", false));
        level(70);
        assertEquals("Buds Battery", notice(0, Notification.EXTRA_TITLE));
        assertEquals("L/R: 70%", notice(0, Notification.EXTRA_TEXT));
        Intent info = lastBroadcast("BLUETOOTH_BATTERY_INFO");
        assertEquals(70, info.getIntExtra("StatusLeftBatteryLevel", -1));
        assertTrue(info.getBooleanExtra("StatusConnect", false));
        EarphoneDevice saved = new DeviceDatabase(app).loadDevices().get(0);
        assertEquals(70, saved.getBatteryLevels()[0]);
        assertFalse(saved.isConnected()); // airpods 0
        // The level change also starts DeviceInfoActivity. Built from that intent, its dialog
        // shows the single level on both sides and hides the case field.
        Intent popUp = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceInfoActivity.class.getName(), popUp.getComponent().getClassName());
        Dialog dlg = ScreensTest.dialog(Robolectric.buildActivity(DeviceInfoActivity.class, popUp).setup().get());
        assertEquals("70%", ScreensTest.text(dlg, R.id.tv_battery_level_left));
        assertEquals("70%", ScreensTest.text(dlg, R.id.tv_battery_level_right));
        assertEquals(View.GONE, dlg.findViewById(R.id.tv_battery_level_case).getVisibility());

        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, device(B, "Buds", false));
        // After the disconnect the battery notification is gone and the widget is told to close.
        assertNull(notice(0, Notification.EXTRA_TEXT));
        assertNotNull(lastBroadcast("CLOSE_BATTERY_WIDGET"));

        service.destroy(); // restarted while the earphone is connected: no new ACL event
        service = Robolectric.buildService(BluetoothService.class).create();
        // Only a level broadcast reaches the new instance. It still posts the notification and
        // updates the row.
        level(55);
        assertEquals("L/R: 55%", notice(0, Notification.EXTRA_TEXT));
        assertEquals(55, new DeviceDatabase(app).loadDevices().get(0).getBatteryLevels()[0]);
        // Location and overlay permission let MainActivity show its list instead of opening the
        // intro.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String rows = MainActivityTest.rows(main);
        // A row is the view texts joined by "|", as built by MainActivityTest.rows.
        assertTrue(rows, rows.contains("Buds|" + B + "|55%|Connected|\n"));
    }

    @Test
    public void firstSeenAndHeadsetDisconnectsBroadcastDisconnected() {
        service = Robolectric.buildService(BluetoothService.class).create();
        // Even a device the service has never seen produces a StatusConnect false broadcast when
        // it disconnects.
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, device(B, "Buds", false));
        assertFalse(lastBroadcast("BLUETOOTH_CONNECTIVITY_INFO").getBooleanExtra("StatusConnect", true));
        send(BluetoothDevice.ACTION_ACL_CONNECTED, device(B, "Buds", false));
        assertTrue(BluetoothService.isDeviceConnected(B));
        // A headset profile change to STATE_DISCONNECTED clears the connected state, as an ACL
        // disconnect would.
        send(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE,
                device(B, "Buds", false)).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        assertFalse(lastBroadcast("BLUETOOTH_CONNECTIVITY_INFO").getBooleanExtra("StatusConnect", true));
        assertFalse(BluetoothService.isDeviceConnected(B));
    }

    @Test
    public void timerRecordsReloadOnSettingChangeAndFire() {
        start();
        // The row goes in after the service has started: slot 0, enabled, target ordinal 0, type
        // ordinal 1, threshold 20. The first level of 15 fires nothing because the record is not
        // loaded yet.
        timers("'" + B + "',0,1,0,1,20");
        level(15);
        assertNull(takeTimer());
        // This broadcast makes the service reload its timer records, so the same level now fires.
        send(new Intent("notify_timer_setting_changed"));
        level(15);
        assertEquals("Buds battery alert", notice(1, Notification.EXTRA_TITLE));
        // The alert shows the threshold of 20, not the reported level of 15.
        assertEquals("Battery: 20%", takeTimer());
    }

    @Test
    public void timersFireOncePerCrossingWith15PointHysteresisClampedAt100() {
        // Two enabled slots for B, with thresholds 20 and 90.
        timers("'" + B + "',0,1,0,1,20", "'" + B + "',1,1,0,1,90");
        start();
        // {left level, threshold shown by the alert or 0 for none}
        int[][] steps = {{100, 0}, {90, 90}, {20, 20}, {34, 0}, {20, 0}, {35, 0}, {20, 20},
                {99, 0}, {90, 0}, {100, 0}, {90, 90}};
        for (int[] s : steps) {
            level(s[0]);
            assertEquals("level " + s[0], s[1] == 0 ? null : "Battery: " + s[1] + "%", takeTimer());
        }
    }
}
