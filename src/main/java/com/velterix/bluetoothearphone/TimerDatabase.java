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
 * Reads and stores battery timers in table_timer_list in the app's database, one row per timer
 * keyed by MAC address and slot. Every method opens and closes its own connection.
 */
public class TimerDatabase {

    private Context context;

    public TimerDatabase(Context context) {
        this.context = context;
    }

    /**
     * Get list of timers in database, one record per device.
     *
     * @return list of timer records
     */
    public List<TimerRecord> loadAll() {
        List<TimerRecord> timers;
        // Rows come back grouped by MAC, each device's timers in slot order.
        String query = "select mac, enable, target, type, battery_level from table_timer_list ORDER BY mac, slot;";
        try {
            timers = queryTimers(query);
        }
        catch (Exception e) {
            e.printStackTrace();
            // Recreate table and return zero timer record.
            timers = new ArrayList<>();
            recreateTable();
        }
        return timers;
    }

    /**
     * Execute timer query on database.
     *
     * @param query SQLite standard query
     * @return list of timer records
     */
    private List<TimerRecord> queryTimers(String query) throws Exception {
        List<TimerRecord> timers = new ArrayList<>();
        SQLiteDatabase database = new DatabaseHelper(context).getReadableDatabase();
        if (database == null)
            return timers;
        List<String> macs = new ArrayList<>();
        List<int[]> rows = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, null);
            while (cursor.moveToNext()) {
                // Indices follow the select: 0 mac, 1 enable, 2 target, 3 type, 4 battery_level.
                macs.add(cursor.getString(0));
                rows.add(new int[]{cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4)});
            }
            database.close();
            cursor.close();
        }
        catch (SQLiteException e) {
            database.close();
            if (cursor != null) {
                cursor.close();
            }
            throw new Exception();
        }

        // Consecutive rows with the same MAC become one record. target and type hold the ordinals
        // of TimerRecord.Target and TimerRecord.TimerType.
        int start = 0;
        for (int end = 1; end <= rows.size(); end++) {
            if (end < rows.size() && macs.get(end).equals(macs.get(start))) continue;

            TimerRecord timer = new TimerRecord(macs.get(start), end - start);
            for (int i = 0; i < end - start; i++) {
                int[] row = rows.get(start + i);
                timer.timerEnabled[i] = row[0] > 0;
                timer.timerTarget[i] = TimerRecord.Target.values()[row[1]];
                timer.timerType[i] = TimerRecord.TimerType.values()[row[2]];
                timer.batteryLevels[i][0] = row[3];
            }
            timers.add(timer);
            start = end;
        }
        return timers;
    }

    /**
     * Replace the stored timers of one device with the slots of its record.
     *
     * @param timer timer record of the device; index i of its arrays is slot i
     */
    public void saveTimers(TimerRecord timer) {
        SQLiteDatabase database = new DatabaseHelper(context).getWritableDatabase();
        try {
            database.delete("table_timer_list", "mac = ?", new String[]{timer.mac});
            for (int i = 0; i < timer.timerEnabled.length; i++) {
                ContentValues values = new ContentValues();
                values.put("mac", timer.mac);
                values.put("slot", i);
                values.put("enable", timer.timerEnabled[i] ? 1 : 0);
                values.put("target", timer.timerTarget[i].ordinal());
                values.put("type", timer.timerType[i].ordinal());
                values.put("battery_level", timer.batteryLevels[i][0]);
                database.insert("table_timer_list", null, values);
            }
        }
        finally {
            database.close();
        }
    }

    /**
     * Delete timer table and re-create the table.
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
            return true;
        }

        try {
            database.execSQL("drop table if exists table_timer_list;");
            database.execSQL(DatabaseHelper.CREATE_TABLE_TIMER_LIST);
        }
        catch (SQLiteFullException e) {
            e.printStackTrace();
            result = false;
        }

        database.close();
        return result;
    }

    /**
     * Helper class to manage the timer table in the app's database (the same file as
     * DeviceDatabase).
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        static final String CREATE_TABLE_TIMER_LIST = "create table if not exists table_timer_list(" +
                "mac text not null, " + // MAC Address
                "slot integer, " + // Index of the timer within the device
                "enable integer, " +
                "target integer, " + // TimerRecord.Target ordinal
                "type integer, " + // TimerRecord.TimerType ordinal
                "battery_level integer, " + // Threshold in percent
                "primary key(mac, slot)" +
                ");";

        DatabaseHelper(Context context) {
            super(context, "database.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_TIMER_LIST);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            // DeviceDatabase usually creates the file, and with it only its own table.
            if (!db.isReadOnly()) db.execSQL(CREATE_TABLE_TIMER_LIST);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion >= newVersion)
                return;

            db.execSQL("drop table if exists table_timer_list");
            onCreate(db);
        }
    }
}
