package com.velterix.bluetoothearphone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores devices in table_device_list keyed by MAC address. Every method opens and closes its own
 * connection.
 */
public class DeviceDatabase {

    // Indices of left earbud, right earbud and case in the battery level array
    private static final int LEFT = 0;
    private static final int RIGHT = 1;
    private static final int CASE = 2;

    private Context context;

    public DeviceDatabase(Context context) {
        this.context = context;
    }

    /**
     * Insert device into database.
     *
     * @param item device item to be inserted into database
     * @return row ID of the newly inserted row, or -1 if an error occurred
     */
    public long insertDevice(EarphoneDevice item) {
        ContentValues contentValues = new ContentValues();
        // An address already stored is not inserted again. That case returns -1, the same value as
        // a failed insert.
        if (!isDeviceSaved(item.getAddress())) {
            SQLiteDatabase database = new DatabaseHelper(context).getWritableDatabase();
            if (database == null) return -1;
            long newRowId = -1;
            try {
                int[] batteryLevels = item.getBatteryLevels();
                contentValues.put("mac", item.getAddress());
                contentValues.put("name", item.getName());
                contentValues.put("enable", item.isEnabled() ? 1 : 0);
                // The "airpods" column holds the connected flag, and queryDevices reads it back
                // into setConnected.
                contentValues.put("airpods", item.isConnected() ? 1 : 0);
                contentValues.put("battery_level_left", batteryLevels[LEFT]);
                // A level array whose length is not 3 reuses the left level for right and case,
                // e.g. {70} stores 70, 70, 70.
                contentValues.put("battery_level_right", (batteryLevels.length == 3)?batteryLevels[RIGHT]:batteryLevels[LEFT]);
                contentValues.put("battery_level_case", (batteryLevels.length == 3)?batteryLevels[CASE]:batteryLevels[LEFT]);
                contentValues.put("timestamp", item.getTimestamp());
                newRowId = database.insert("table_device_list", null, contentValues);
            } catch (SQLiteFullException e) {
                e.printStackTrace();
            }
            database.close();
            return newRowId;
        }
        else
            return -1;
    }

    /**
     * Delete device in database.
     *
     * @param item device item to be deleted in database
     * @return the number of rows affected, or -1 if an error occurred
     */
    public long deleteDevice(EarphoneDevice item) {
        SQLiteDatabase database = new DatabaseHelper(context).getWritableDatabase();
        if (database == null) return -1;

        long numRowsDeleted = -1;
        try {
            // String.valueOf turns a null address into "null", so the bind argument itself is
            // never null.
            numRowsDeleted = database.delete(
                    "table_device_list",
                    "mac=?",
                    new String[]{String.valueOf(item.getAddress())}
            );
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            database.close();
        }
        return numRowsDeleted;
    }

    /**
     * Update device in database.
     *
     * @param item device item to be updated in database
     * @return the number of rows affected, or -1 if an error occurred
     */
    public long updateDevice(EarphoneDevice item) {
        ContentValues contentValues = new ContentValues();
        long numRowsUpdated = -1;
        // Only rows that already exist are updated. An unknown address returns -1 and no row is
        // inserted.
        if (isDeviceSaved(item.getAddress())) {
            SQLiteDatabase database = new DatabaseHelper(context).getWritableDatabase();
            if (database == null) return -1;
            try {
                int[] batteryLevels = item.getBatteryLevels();
                contentValues.put("mac", item.getAddress());
                contentValues.put("name", item.getName());
                contentValues.put("enable", item.isEnabled() ? 1 : 0);
                contentValues.put("airpods", item.isConnected() ? 1 : 0);
                contentValues.put("battery_level_left", batteryLevels[LEFT]);
                contentValues.put("battery_level_right", (batteryLevels.length == 3)?batteryLevels[RIGHT]:batteryLevels[LEFT]);
                contentValues.put("battery_level_case", (batteryLevels.length == 3)?batteryLevels[CASE]:batteryLevels[LEFT]);
                contentValues.put("timestamp", item.getTimestamp());
                // Update the row using a WHERE clause that specifies the MAC address
                numRowsUpdated = database.update(
                        "table_device_list",
                        contentValues,
                        "mac=?",
                        new String[]{String.valueOf(item.getAddress())}
                );
            } catch (SQLiteFullException e) {
                e.printStackTrace();
            }
            database.close();
        }
        return numRowsUpdated;
    }

    /**
     * Get list of devices in database.
     *
     * @return list of devices
     */
    public List<EarphoneDevice> loadDevices() {
        // Query all device items from database and convert to EarphoneDevice list
        List<EarphoneDevice> devices;
        // Rows come back ordered by MAC, descending.
        String query = "select * from table_device_list ORDER BY mac DESC;";
        try {
            devices = queryDevices(query);
        }
        catch (Exception e) {
            e.printStackTrace();
            // Recreate table and return zero device item.
            devices = new ArrayList<>();
            recreateTable();
        }
        return devices;
    }

    /**
     * Execute device query on database.
     *
     * @param query SQLite standard query
     * @return list of devices the application has recorded
     */
    private List<EarphoneDevice> queryDevices(String query) throws Exception {
        List<EarphoneDevice> devices = new ArrayList<>();
        SQLiteDatabase database = new DatabaseHelper(context).getReadableDatabase();
        if(database == null)
            return devices;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, null);
            while (cursor.moveToNext()) {
                // Indices follow the create statement: 0 mac, 1 name, 2 enable, 3 airpods, 4-6
                // battery levels, 7 timestamp. "select *" relies on that column order. The
                // constructor receives name first, then MAC.
                EarphoneDevice earphonesDevice = new EarphoneDevice(
                        cursor.getString(1), cursor.getString(0)
                );
                earphonesDevice.setEnabled(cursor.getInt(2) > 0);
                earphonesDevice.setConnected(cursor.getInt(3) > 0);
                // Charging state is not stored, so loaded devices always start as not charging.
                earphonesDevice.setCharging(false);
                earphonesDevice.setChargingFlags(false, false, false);
                earphonesDevice.setBatteryLevels(
                        cursor.getInt(4), cursor.getInt(5), cursor.getInt(6)
                );
                earphonesDevice.setTimestamp(cursor.getLong(7));
                devices.add(earphonesDevice);
            }
            database.close();
            cursor.close();
        }
        catch (SQLiteException e) {
            database.close();
            if(cursor != null) {
                cursor.close();
            }
            // SQLite errors are rethrown as a plain Exception so that loadDevices takes its
            // recreate path.
            throw new Exception();
        }
        return devices;
    }

    /**
     * Delete device table and re-create the table.
     *
     * @return true if table is recreated successfully. false on unexpected error
     */
    public boolean recreateTable() {
        boolean result = true;
        SQLiteDatabase database;
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        try {
            database = databaseHelper.getWritableDatabase();
        }
        catch (SQLiteFullException e) {
            // Database cannot be opened; delete it
            context.deleteDatabase(databaseHelper.getDatabaseName());
            // Reports success without recreating anything. SQLiteOpenHelper runs onCreate the next
            // time the deleted file is opened.
            return true;
        }

        try {
            database.execSQL("drop table if exists table_device_list;");
            String sql = "create table if not exists table_device_list(" +
                    "mac string primary key, name text, enable integer, airpods integer, " +
                    "battery_level_left integer, battery_level_right integer, " +
                    "battery_level_case integer, timestamp integer" +
                    ");";
            database.execSQL(sql);
        }
        catch (SQLiteFullException e) {
            e.printStackTrace();
            result = false;
        }

        database.close();
        return result;
    }

    /**
     * Try to check if the device is in database.
     *
     * @param mac MAC address of the device to be checked
     * @return true if the device is in database
     */
    public boolean isDeviceSaved(String mac) {
        SQLiteDatabase database = new DatabaseHelper(context).getReadableDatabase();
        String query = "select * from table_device_list where mac=?;";

        boolean deviceSaved = false;
        if(database != null) {
            try {
                Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(mac)});
                deviceSaved = cursor.moveToFirst();
                cursor.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
            database.close();
        }

        return deviceSaved;
    }

    /**
     * Helper class to manage the device database.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Raising this version number runs onUpgrade, which drops the table together with
            // every saved device.
            super(context, "database.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            final String sCreateTableDeviceList = "create table table_device_list(" +
                    "mac text primary key, " + // MAC Address
                    "name text, " + // Name
                    "enable integer, " +
                    "airpods integer, " +
                    "battery_level_left integer, " +
                    "battery_level_right integer, " +
                    "battery_level_case integer, " +
                    "timestamp integer" +
                    ");";

            db.execSQL(sCreateTableDeviceList);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion >= newVersion)
                return;

            // Upgrades discard all rows rather than migrating them.
            db.execSQL("drop table if exists table_device_list");
            onCreate(db);
        }
    }
}
