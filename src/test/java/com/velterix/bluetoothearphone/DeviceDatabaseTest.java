/*
 * Checks DeviceDatabase and EarphoneDevice against the app's SQLite file under Robolectric. The
 * checks cover these rules: -1 leaves a battery level unchanged, inserting a known address is
 * refused, updating touches only stored addresses, and a table with the wrong columns gets
 * replaced. The device helper builds a connected device with three equal levels and a fixed
 * timestamp, so loaded rows can be compared field by field.
 */
package com.velterix.bluetoothearphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceDatabaseTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DeviceDatabase db = new DeviceDatabase(app);

    @Test
    public void minusOneKeepsALevel() {
        EarphoneDevice d = new EarphoneDevice("Buds", "AA");
        d.setBatteryLevels(50, 60, 70);
        // A -1 keeps that slot's previous value: {50,60,70} followed by {-1,40,-1} gives
        // {50,40,70}.
        d.setBatteryLevels(-1, 40, -1);
        assertArrayEquals(new int[]{50, 40, 70}, d.getBatteryLevels());
    }

    @Test
    public void insertsOnceAndUpdatesOnlySavedDevices() {
        EarphoneDevice saved = device("AA", 80);
        assertTrue(db.insertDevice(saved) >= 0);
        // A second insert with the same address returns -1, even with other levels. Updating the
        // never-stored BB also returns -1.
        assertEquals(-1, db.insertDevice(device("AA", 10)));
        assertEquals(-1, db.updateDevice(device("BB", 30)));

        saved.setName("Renamed");
        // Only the first level changes, so the reloaded row holds {55,80,80}. Name, timestamp and
        // connected flag also survive the round trip.
        saved.setBatteryLevels(55, -1, -1);
        assertEquals(1, db.updateDevice(saved));
        List<EarphoneDevice> rows = db.loadDevices();
        assertEquals(1, rows.size());
        assertEquals("Renamed", rows.get(0).getName());
        assertArrayEquals(new int[]{55, 80, 80}, rows.get(0).getBatteryLevels());
        assertEquals(1234L, rows.get(0).getTimestamp());
        assertTrue(rows.get(0).isConnected());
        assertFalse(db.isDeviceSaved("BB"));
    }

    @Test
    public void brokenTableIsRecreated() {
        db.insertDevice(device("AA", 80));
        // The file is opened directly, bypassing DeviceDatabase, to swap in a table that has a
        // single column x.
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(app.getDatabasePath("database.db").getPath(), null, 0);
        raw.execSQL("drop table table_device_list");
        raw.execSQL("create table table_device_list(x integer)");
        raw.close();

        // Loading from the broken table gives an empty list. The insert that follows works and
        // reads back, so the table was rebuilt with its proper columns.
        assertTrue(db.loadDevices().isEmpty());
        assertTrue(db.insertDevice(device("BB", 30)) >= 0);
        assertEquals("BB", db.loadDevices().get(0).getAddress());
    }

    private static EarphoneDevice device(String mac, int level) {
        EarphoneDevice d = new EarphoneDevice("Buds " + mac, mac);
        d.setConnected(true);
        d.setBatteryLevels(level, level, level);
        d.setTimestamp(1234L);
        return d;
    }
}
