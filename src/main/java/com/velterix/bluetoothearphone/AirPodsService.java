/*
 * Runs as a sticky background service that scans Bluetooth LE advertisements carrying Apple
 * manufacturer data. It decodes left, right and case battery levels and charging flags from them,
 * then publishes the result as notifications, broadcasts, a detail screen and threshold alerts.
 * Broadcast receivers turn scanning on and off (adapter state, screen state, custom service on/off
 * actions) and track classic ACL connections, which set the static connectedName and
 * connectedAddress that every decoded reading is attributed to. Readings flow from the scan
 * callback into updateBatteryState, which updates the matching entry in the static devices list,
 * runs checkTimerAlerts, then calls updateNotification, buildBatteryInfo and sendBatteryBroadcast.
 * The devices list is seeded from enabled DeviceDatabase entries in onCreate and nulled in
 * onDestroy, and the static helpers isDeviceConnected and getConnectedBatteryInfo read it from
 * outside the service.
 */
package com.velterix.bluetoothearphone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAssignedNumbers;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.velterix.bluetooth.earphonf.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

/**
 * Nothing can bind to it because onBind returns null. Because onStartCommand returns START_STICKY,
 * the system may recreate it after killing it, and onCreate then rebuilds all state and receivers.
 */
public class AirPodsService extends Service {

    private final static String TAG = AirPodsService.class.getSimpleName();

    /**
     * isAirPodsDevice compares a device's cached service UUIDs against these two; matching either
     * one is enough.
     */
    private final static ParcelUuid[] airPodsUuids = {
            ParcelUuid.fromString("74ec2172-0bad-4d01-8f77-997b2be0722a"),
            ParcelUuid.fromString("2a72e02b-7b99-778f-014d-ad0b7221ec74")
    };
    /**
     * Static so that stopScanning can stop the scanner obtained by the most recent startScanning;
     * it is reassigned on every start.
     */
    private static BluetoothLeScanner leScanner;
    /**
     * Sliding window of recent qualifying results used to pick the strongest signal. Entries older
     * than ten seconds are pruned on each new result, and the list is cleared when Bluetooth turns
     * off or a device disconnects. Being static, it outlives a single service instance within the
     * process.
     */
    private static ArrayList<ScanResult> recentScanResults = new ArrayList<>();

    /**
     * Cached per-device state, looked up by address. Levels are percentages from 0 to 100, or -1
     * when unknown.
     */
    private class AirPodsDevice {
        String name;
        String address;

        int leftLevel;
        int rightLevel;
        int caseLevel;

        boolean leftCharging;
        boolean rightCharging;
        boolean caseCharging;

        /**
         * Only updateBatteryState sets this to true; updateConnection sets it false on disconnect
         * but never sets it true on connect.
         */
        boolean connected;
        /**
         * Records that the detail screen was already shown for the current connection, so it opens
         * once. updateConnection resets it on disconnect.
         */
        boolean alerted;

        AirPodsDevice() {
            name = "";
            address = "";
            leftLevel = -1;
            rightLevel = -1;
            caseLevel = -1;
            leftCharging = false;
            rightCharging = false;
            caseCharging = false;
            connected = false;
            alerted = false;
        }
    }

    /**
     * Kept as fields so that onCreate can unregister a stale registration and onDestroy can
     * unregister each receiver.
     */
    private BroadcastReceiver bluetoothReceiver = null;
    private BroadcastReceiver screenReceiver = null;
    private BroadcastReceiver serviceReceiver = null;
    private BroadcastReceiver timerReceiver = null;
    private NotificationManager batteryNotificationManager;
    private NotificationManager timerNotificationManager;
    /**
     * Per-device threshold alert settings, loaded in onCreate and replaced whenever the
     * timer-setting-changed broadcast arrives. shouldAlert flips the fired flags held on these
     * records.
     */
    private static List<TimerRecord> timerSettings;

    /**
     * Uppercase digits, so the hex text produced by bytesToHex matches the uppercase prefix
     * literal compared in the scan callback.
     */
    private final char[] hexChars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    private static ArrayList<AirPodsDevice> devices;
    /**
     * Last decoded levels from any scan, written by the scan callback; stopScanning resets them to
     * -1.
     */
    private static int leftBattery = -1;
    private static int rightBattery = -1;
    private static int caseBattery = -1;

    /**
     * Set in onCreate. The receivers, the scan callback, updateNotification and showWidget read
     * it.
     */
    private static SharedPreferences prefs;

    /**
     * Passed to startScan. When a report delay is set the platform delivers results through
     * onBatchScanResults; otherwise it calls onScanResult once per advertisement.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                // Each batched result is handled exactly like a single one; onScanResult never
                // reads the callback type, so -1 only fills the argument.
                onScanResult(-1, result);
            }
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // The failure is only logged and scanning is not retried here; a later adapter, screen
            // or service broadcast starts it again.
            Log.e(TAG, "onScanFailed: " + errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            if (record == null) {
                return;
            }
            // Only Apple-company payloads of exactly 27 bytes are decoded; anything else returns
            // before it can enter the RSSI window.
            byte[] data = record.getManufacturerSpecificData(BluetoothAssignedNumbers.APPLE);
            if (data == null || data.length != 27) { // airpods
                return;
            }

            // 最も受信強度が高いデータを選択する
            recentScanResults.add(result);
            // Starts as the current result and is replaced by the strongest recent result when
            // that one came from a different address.
            ScanResult selected = result;
            // Any exception from parsing a preference, indexing the hex string or a missing scan
            // record lands in the empty catch at the end, so the reading is silently skipped.
            try {
                ScanResult max = null;
                int size = recentScanResults.size();
                for (int i = 0; i < size; ++i) {
                    // 10秒以上前の情報はすてる
                    if (SystemClock.elapsedRealtimeNanos() - recentScanResults.get(i).getTimestampNanos() > 10L * 1000 * 1000 * 1000) {
                        // Removing at index i shifts later entries down, so i and size are both
                        // decremented to revisit the same slot with the correct bound.
                        recentScanResults.remove(i);
                        --i;
                        --size;
                        continue;
                    }

                    // The strict comparison keeps the earliest entry on ties: for RSSIs -70, -55,
                    // -55 the first -55 wins.
                    if (max == null || max.getRssi() < recentScanResults.get(i).getRssi()) {
                        max = recentScanResults.get(i);
                    }
                }
                // When the strongest entry has the same address as the current result, the current
                // and newest result is kept instead of an older copy. max is null only when every
                // entry, including the one just added, is older than ten seconds.
                if (max == null || !max.getDevice().getAddress().equals(result.getDevice().getAddress())) {
                    selected = max;
                }
                if (selected == null) {
                    return;
                }

                // Default of -60 dBm. The preference is stored as a string and parsed here; a
                // non-numeric value throws and the reading is dropped by the catch.
                int rssi_threshold = -60;
                if (prefs != null) {
                    rssi_threshold = Integer.parseInt(prefs.getString("key_pref_list_airpods_rssi", "-60"));
                }
                // RSSI values are negative dBm: with a threshold of -60, a reading of -72 is
                // rejected and -55 passes.
                if (selected.getRssi() < rssi_threshold) { // 見つかったデバイスが閾値を下回った場合処理しない
                    return;
                }

                byte[] selectedData = selected.getScanRecord().getManufacturerSpecificData(BluetoothAssignedNumbers.APPLE);
                // The 27 bytes become 54 hex characters, so characters 2k and 2k+1 hold byte k
                // (high nibble first).
                String status = bytesToHex(selectedData);

                // Model type "2" always takes the byte-level branch below. "0" takes it only when
                // the first six bytes match the fixed prefix. Any other value always takes the
                // nibble branch further down.
                String model_type = prefs.getString("key_pref_list_model_type", "0");

                // The first 12 hex characters cover bytes 0 to 5.
                String status_string = status.substring(0,12);
                if (model_type.equals("2") || (model_type.equals("0") && status_string.equals("071901022055"))) {

                    // Characters 24 to 29 are bytes 12, 13 and 14, read as right, left and case.
                    // Raw 0xFF means unknown (-1); otherwise the low seven bits are the level,
                    // clamped at 100. For example, 0xE4 gives 0x64 = 100 with the charging bit
                    // set, and 0x7F gives 127, clamped to 100.
                    String batteryLevelRightString = "" + status.charAt(24)
                            + status.charAt(25);
                    int rightBatteryRaw = Integer.parseInt(batteryLevelRightString, 16);
                    int rightBatteryLevel;
                    if (rightBatteryRaw == 255) rightBatteryLevel = -1;
                    else rightBatteryLevel = rightBatteryRaw & 0x7f;
                    if (rightBatteryLevel > 100) rightBatteryLevel = 100;

                    String batteryLevelLeftString = "" + status.charAt(26)
                            + status.charAt(27);
                    int leftBatteryRaw = Integer.parseInt(batteryLevelLeftString, 16);
                    int leftBatteryLevel;
                    if (leftBatteryRaw == 255) leftBatteryLevel = -1;
                    else leftBatteryLevel = leftBatteryRaw & 0x7f;
                    if (leftBatteryLevel > 100) leftBatteryLevel = 100;

                    String batteryLevelCaseString = "" + status.charAt(28)
                            + status.charAt(29);
                    int caseBatteryRaw = Integer.parseInt(batteryLevelCaseString, 16);
                    int caseBatteryLevel;
                    if (caseBatteryRaw == 255) caseBatteryLevel = -1;
                    else caseBatteryLevel = caseBatteryRaw & 0x7f;
                    if (caseBatteryLevel > 100) caseBatteryLevel = 100;

                    // These statics are overwritten by every accepted reading, whichever device it
                    // came from.
                    rightBattery = rightBatteryLevel;
                    leftBattery = leftBatteryLevel;
                    caseBattery = caseBatteryLevel;

                    // the top bit of each raw value is the charging flag, except in an unknown 0xFF
                    boolean leftCharging = leftBatteryRaw != 255 && ((leftBatteryRaw & 0x80) == 0x80);
                    boolean rightCharging = rightBatteryRaw != 255 && ((rightBatteryRaw & 0x80) == 0x80);
                    boolean caseCharging = caseBatteryRaw != 255 && ((caseBatteryRaw & 0x80) == 0x80);
                    // The reading is attributed to the last ACL-connected device rather than to
                    // the selected advertisement's address. updateBatteryState drops it while
                    // connectedName or connectedAddress is null, or when that address is not in
                    // devices.
                    updateBatteryState(connectedName, connectedAddress, true, new int[]{leftBatteryLevel, rightBatteryLevel, caseBatteryLevel}, new boolean[]{leftCharging, rightCharging, caseCharging});
                    return;
                }

                // Nibble format: the flag read in isLeftPrimary decides which of the two nibbles
                // of byte 6 belongs to the left bud.
                boolean isLeftPrimary = isLeftPrimary(status);

                // Characters 12 and 13 are the high and low nibbles of byte 6.
                String key1String = "" + status.charAt(12);
                String key2String = "" + status.charAt(13);

                String leftKey;
                String rightKey;
                if (isLeftPrimary) {
                    leftKey = key1String;
                    rightKey = key2String;
                } else {
                    leftKey = key2String;
                    rightKey = key1String;
                }

                // case key
                String caseKeyString = "" + status.charAt(15);

                // add charging status
                String chargingStatusStr = "" + status.charAt(14);
                // Character 14 is the high nibble of byte 7 and holds charging bits: 0x1 left, 0x2
                // right, 0x4 case. The case level is the low nibble at character 15. These bits
                // are used as read, without the swap applied to the level nibbles; for example,
                // 0x5 means left and case are charging.
                int chargingStatus = Integer.parseInt(chargingStatusStr, 16);

                boolean leftCharging = (chargingStatus & 0b00000001) != 0;
                boolean rightCharging = (chargingStatus & 0b00000010) != 0;
                boolean caseCharging = (chargingStatus & 0b00000100) != 0;

                // Nibble n maps to n*10+5 for 0 to 9, to 100 for 10 to 14, and to -1 (unknown) for
                // 15. So 7 becomes 75, 0 becomes 5 and 0xF becomes -1.
                int batteryLevelLeft = Integer.parseInt(leftKey, 16) & 0xF;
                batteryLevelLeft = batteryLevelLeft == 0xF ? -1 : (batteryLevelLeft >= 10) ? 100 : (batteryLevelLeft * 10) + 5;
                leftBattery = batteryLevelLeft;

                int batteryLevelRight = Integer.parseInt(rightKey, 16) & 0xF;
                batteryLevelRight = batteryLevelRight == 0xF ? -1 : (batteryLevelRight >= 10) ? 100 : (batteryLevelRight * 10) + 5;
                rightBattery = batteryLevelRight;

                int batteryLevelCase = Integer.parseInt(caseKeyString, 16) & 0xF;
                batteryLevelCase = batteryLevelCase == 0xF ? -1 : (batteryLevelCase >= 10) ? 100 : (batteryLevelCase * 10) + 5;
                caseBattery = batteryLevelCase;

                updateBatteryState(connectedName, connectedAddress, true, new int[] {batteryLevelLeft, batteryLevelRight, batteryLevelCase}, new boolean[] {leftCharging, rightCharging, caseCharging});
            } catch (Throwable t) {
            }
        }
    };

    /**
     * Written on ACL connect and disconnect and by the headset-profile lookup in onCreate. The
     * disconnect path also writes them, so later readings still target the device that just left.
     */
    private static String connectedName;
    private static String connectedAddress;

    /**
     * Static query for other components. It returns false when the service has not been created or
     * has been destroyed (devices is null), when the address is null, or when the device is known
     * but not yet marked connected by a reading.
     */
    public static boolean isDeviceConnected(String address) {
        if (devices == null || address == null) return false;
        for (AirPodsDevice dev : devices) {
            if (dev.address.equals(address) && dev.connected) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");

        // load Timer Settings
        timerSettings = new TimerDatabase(this).loadAll();

        // The field is static, so this replaces any list left by an earlier instance.
        devices = new ArrayList<>();

        // load devices
        {
            List<EarphoneDevice> deviceInfos = new DeviceDatabase(this).loadDevices();
            for (EarphoneDevice item : deviceInfos) {
                // Only enabled devices are tracked at start. Their levels come from the stored
                // last-known values, while connection and charging start false until events and
                // readings arrive.
                if (item.isEnabled()) {
                    AirPodsDevice dev = new AirPodsDevice();
                    dev.name = item.getName();
                    dev.address = item.getAddress();
                    dev.connected = false;
                    dev.leftLevel = item.getBatteryLevels()[0];
                    dev.rightLevel = item.getBatteryLevels()[1];
                    dev.caseLevel = item.getBatteryLevels()[2];
                    dev.leftCharging = false;
                    dev.rightCharging = false;
                    dev.caseCharging = false;
                    dev.alerted = false;
                    devices.add(dev);
                }
            }
        }

        // Set before the receivers and scanning below are started, because they read it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // This also assigns batteryNotificationManager, which updateNotification uses.
        createBatteryChannel();

        IntentFilter intentFilter = new IntentFilter();
        {
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            intentFilter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
            intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
            intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);

            // Category for vendor-specific headset events carrying Apple's company identifier.
            intentFilter.addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + "." + BluetoothAssignedNumbers.APPLE);
        }

        // bluetooth on/off or connect/disconnect devices
        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    Log.v(TAG, "found device = " + device.getAddress() + ", name = " + device.getName());
                }

                String action = intent.getAction();
                if (action == null) return;

                // Adapter state changes are handled whatever the device. Turning off stops
                // scanning, empties the RSSI window and runs every known device through the
                // disconnect path, cancelling its notification; turning on restarts scanning.
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (bluetoothState == BluetoothAdapter.STATE_OFF || bluetoothState == BluetoothAdapter.STATE_TURNING_OFF) {
                        stopScanning();
                        recentScanResults.clear();
                        handleAllDisconnected();
                    }
                    if (bluetoothState == BluetoothAdapter.STATE_ON) {
                        startScanning();
                    }
                }
                // The remaining actions apply only to a device that isAirPodsDevice recognises.
                if (device == null || action.isEmpty()) return;
                if  (!AirPodsService.isAirPodsDevice(device)) return;

                // A connect records the identity and adds unknown addresses to devices. The device
                // is marked connected only once a scan reading reaches updateBatteryState.
                if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                    connectedName = device.getName();
                    connectedAddress = device.getAddress();
                    updateConnection(connectedName, connectedAddress, true);
                }
                if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED) || action.equals(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)) {
                    connectedName = device.getName();
                    connectedAddress = device.getAddress();
                    updateConnection(connectedName, connectedAddress, false);
                    // Cleared so that advertisements received before the disconnect cannot be
                    // selected afterwards.
                    recentScanResults.clear();
                }
            }
        };
        // Unregistering first avoids a double registration. When nothing is registered the call
        // throws and the exception is caught.
        try {
            unregisterReceiver(bluetoothReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            registerReceiver(bluetoothReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With no adapter the method returns here, which also skips scanning and the screen,
        // service and timer receivers registered below.
        BluetoothAdapter bluetoothAdapter = ((BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (bluetoothAdapter == null) {
            return;
        }

        // This request is asynchronous. It finds an AirPods device that was already connected
        // before the service started, because no ACL event will arrive for it. Only the first
        // match is used, and the proxy is closed as soon as the list has been read.
        bluetoothAdapter.getProfileProxy(getApplicationContext(), new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile bluetoothProfile) {
                if (profile == BluetoothProfile.HEADSET) {
                    BluetoothHeadset headset = (BluetoothHeadset) bluetoothProfile;
                    List<BluetoothDevice> connectDevices = headset.getConnectedDevices();
                    for (BluetoothDevice device : connectDevices) {
                        if (AirPodsService.isAirPodsDevice(device)) {
                            connectedName = device.getName();
                            connectedAddress = device.getAddress();
                            updateConnection(connectedName, connectedAddress, true);

                            break;
                        }
                    }
                    bluetoothAdapter.closeProfileProxy(profile, bluetoothProfile);
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
            }
        }, BluetoothProfile.HEADSET);

        if (bluetoothAdapter.isEnabled()) {
            startScanning(); // AirPods スキャン処理開始
        }

        // screen on/off
        try {
            // screenReceiver is still null on a fresh instance, so this call fails and is caught.
            unregisterReceiver(screenReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        IntentFilter screenFilter = new IntentFilter();
        {
            screenFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        }
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) return;
                
                // 省電力設定が無効になっている場合はなにもしない
                final boolean power_save_enabled = prefs.getBoolean("key_pref_enable_power_save", true);
                if (power_save_enabled == false) return;

                if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    Log.d(TAG, "SCREEN OFF");
                    stopScanning();
                } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                    Log.d(TAG, "SCREEN ON");
                    BluetoothAdapter adapter = ((BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                    if (adapter.isEnabled()) {
                        startScanning(); // AirPods スキャン処理開始
                    }
                }
            }
        };
        try {
            registerReceiver(screenReceiver, screenFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Service on/off
        try {
            unregisterReceiver(serviceReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        IntentFilter serviceFilter = new IntentFilter();
        {
            // Custom actions that pause and resume scanning without stopping the service; the
            // receiver only logs and starts or stops the scanner.
            serviceFilter.addAction("SummyApplications.BluetoothEarphone.Service.On");
            serviceFilter.addAction("SummyApplications.BluetoothEarphone.Service.Off");
        }
        serviceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) return;

                if (action.equals("SummyApplications.BluetoothEarphone.Service.Off")) {
                    Log.d(TAG, "SERVICE OFF");
                    stopScanning();
                } else if (action.equals("SummyApplications.BluetoothEarphone.Service.On")) {
                    Log.d(TAG, "SERVICE ON");
                    BluetoothAdapter adapter = ((BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                    if (adapter.isEnabled()) {
                        startScanning(); // AirPods スキャン処理開始
                    }
                }
            }
        };
        try {
            registerReceiver(serviceReceiver, serviceFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Timer Setting 変更通知
        try {
            unregisterReceiver(timerReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        IntentFilter timerReceiverFilter = new IntentFilter();
        {
            timerReceiverFilter.addAction("notify_timer_setting_changed");
        }
        timerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) return;

                if (action.equals("notify_timer_setting_changed")) {
                    Log.d(TAG, "Timer setting changed");
                    // Replaces the whole list, so any fired flags held on the previous records are
                    // discarded.
                    timerSettings = new TimerDatabase(AirPodsService.this).loadAll();
                }
            }
        };
        try {
            registerReceiver(timerReceiver, timerReceiverFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // A receiver is unregistered only if its field was assigned. After the early return for a
        // missing adapter, only bluetoothReceiver is assigned.
        if (bluetoothReceiver != null)     unregisterReceiver(bluetoothReceiver);
        if (screenReceiver != null)        unregisterReceiver(screenReceiver);
        if (serviceReceiver != null)       unregisterReceiver(serviceReceiver);
        if (timerReceiver != null)         unregisterReceiver(timerReceiver);
        stopScanning();
        // Nulling the static list makes isDeviceConnected and getConnectedBatteryInfo report
        // nothing, and makes updateConnection and handleAllDisconnected return early.
        if (devices != null){
            devices.clear();
            devices = null;
        }

        cancelBatteryNotifications();
        cancelTimerNotifications();

        super.onDestroy();
    }

    /**
     * Checks the cached service UUIDs against airPodsUuids first, then falls back to a name
     * containing "AirPods". When getUuids returns null the method returns false immediately, so
     * the name check is not reached.
     */
    public static boolean isAirPodsDevice(BluetoothDevice device) {
        ParcelUuid[] uuids = device.getUuids();
        if (uuids == null) {
            return false;
        }

        for (ParcelUuid uuid : uuids) {
            for (ParcelUuid uu : airPodsUuids) {
                if (uuid.equals(uu)) {
                    return true;
                }
            }
        }

        // UUID で判定できない場合は名前で判定する
        final String airpods = "AirPods";
        String name = device.getName();
        if (name != null && name.contains(airpods)) {
            return true;
        }

        return false;
    }

    /**
     * Builds a single filter: Apple manufacturer data whose first two bytes equal 0x07 and 0x19.
     * The zero bytes in the mask leave the other 25 bytes unchecked.
     */
    private List<ScanFilter> buildScanFilters() {
        ScanFilter.Builder builder = new ScanFilter.Builder();

        byte[] manufacturerData = new byte[27];
        byte[] manufacturerDataMask = new byte[27];
        manufacturerData[0] = 0x7;
        manufacturerData[1] = 0x19;
        manufacturerDataMask[0] = -1;
        manufacturerDataMask[1] = -1;
        builder.setManufacturerData(BluetoothAssignedNumbers.APPLE, manufacturerData, manufacturerDataMask);

        return Collections.singletonList(builder.build());
    }

    /**
     * Each byte becomes two characters, high nibble first; & 0xFF removes sign extension so
     * negative bytes index the table correctly. For example, byte 0x1A becomes "1A".
     */
    private String bytesToHex(byte[] bytes) {
        char[] hexChar = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChar[j * 2] = hexChars[v >>> 4];
            hexChar[j * 2 + 1] = hexChars[v & 0x0F];
        }
        return new String(hexChar);
    }

    /**
     * Reuses updateConnection for each device, so a device that was connected gets the disconnect
     * broadcast, and each device has its notification cancelled and a widget-close broadcast sent.
     */
    private void handleAllDisconnected() {
        Log.d(TAG, "bt connection all disconnected!");

        if (devices == null) {
            Log.w(TAG, "mAirPodsDevices is null");
            return;
        }

        for (AirPodsDevice dev : devices) {
            updateConnection(dev.name, dev.address, false);
        }
    }

    /**
     * Can be called repeatedly from several receivers. Each call fetches a new scanner and starts
     * it with the same callback.
     */
    private void startScanning() {
        BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return;
        }

        Log.d(TAG, "startAirPodsScanner");
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        leScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothAdapter.isEnabled()) {
            List<ScanFilter> filters = buildScanFilters();
            ScanSettings.Builder settings = new ScanSettings.Builder();
            // Low-latency mode is used only when offloaded filtering is supported; otherwise
            // balanced mode is used.
            if (bluetoothAdapter.isOffloadedFilteringSupported()) {
                settings.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            } else {
                Log.w(TAG, "BT is not supported SCAN_MODE_LOW_LATENCY");
                settings.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
            }
            if (bluetoothAdapter.isOffloadedScanBatchingSupported()) {
                // The delay is in milliseconds. Any positive delay routes results through
                // onBatchScanResults, while zero delivers each result through onScanResult.
                settings.setReportDelay(2);

            } else {
                Log.w(TAG, "BT is not supported report delay");
                settings.setReportDelay(0);
            }
            ScanSettings scanSettings = settings.build();
            try {
                // startScan can throw, for example when scanning permission is missing; the user
                // is shown a toast instead of the service crashing.
                leScanner.startScan(filters, scanSettings, scanCallback);
            } catch (Exception e) {
                e.printStackTrace();
                ToastCompat.makeText(this, R.string.bluetooth_setting_error_message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * leScanner is left assigned, and the cached static levels are reset whether or not a scanner
     * existed.
     */
    private void stopScanning() {
        Log.d(TAG, "stopAirPodsScanner");
        try {
            if (leScanner != null) {
                leScanner.stopScan(scanCallback);
            }
            leftBattery = -1;
            rightBattery = -1;
            caseBattery = -1;
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unknown addresses are added as new entries and broadcast as connected whatever isConnected
     * says, returning before the notification step. For known entries a broadcast is sent only
     * when the connected flag differs, and a disconnect clears the charging and alert flags.
     */
    private void updateConnection(String name, String address, boolean isConnected) {
        Log.d(TAG, "change connection status(name="+name+")");

        if (devices == null) {
            Log.w(TAG, "mAirPodsDevices is null");
            return;
        }

        AirPodsDevice device = null;

        for (AirPodsDevice dev : devices) {
            // Matches by address only; the stored name is not refreshed here.
            if (dev.address.equals(address)) {
                device = dev;
                break;
            }
        }

        // 新しいデバイスが見つかった場合
        if (device == null) {
            device = new AirPodsDevice();
            device.name = name;
            device.address = address;
            device.connected = false;
            device.leftLevel = -1;
            device.rightLevel = -1;
            device.caseLevel = -1;
            device.leftCharging = false;
            device.rightCharging = false;
            device.caseCharging = false;
            device.alerted = false;

            devices.add(device);
            sendConnectivityBroadcast(name, address, true);

            return;
        } else {
            // 接続状態が変更になった場合、ブロードキャストを送る
            if (device.connected != isConnected) {
                sendConnectivityBroadcast(name, address, isConnected);
            }

            if (!isConnected) {
                device.connected = false;
                device.leftCharging = false;
                device.rightCharging = false;
                device.caseCharging = false;
                device.alerted = false;
            }
        }

        // The index found here is the device's position in the list and serves as its notification
        // id.
        int device_index = 0;
        for (int i = 0; i < devices.size(); ++i) {
            if (devices.get(i).address.equals(address)) {
                device_index = i;
                devices.set(device_index, device);
                break;
            }
        }

        // A disconnect cancels this device's battery notification and asks the widget to close.
        if (!isConnected) {
            updateNotification(device_index, name, address, false, null, null);
            sendCloseWidgetBroadcast();
        }
    }

    /**
     * The action string and extra keys form the contract with whatever components receive this
     * broadcast.
     */
    private void sendConnectivityBroadcast(String name, String address, boolean isConnected) {
        Intent info = new Intent();
        info.setAction("AIR_PODS_CONNECTIVITY_INFO");
        info.putExtra("Name", name);
        info.putExtra("Address", address);
        info.putExtra("StatusConnect", isConnected);
        getBaseContext().sendBroadcast(info);
    }

    /**
     * Levels are sent with -1 meaning unknown, and charging flags are sent per part.
     */
    private void sendBatteryBroadcast(EarphoneDevice batteryInfo) {
        Intent info = new Intent();
        info.setAction("AIR_PODS_BATTERY_INFO");

        info.putExtra("Name", batteryInfo.getName());
        info.putExtra("Address", batteryInfo.getAddress());
        info.putExtra("StatusConnect", batteryInfo.isConnected());
        info.putExtra("StatusLeftBatteryLevel", batteryInfo.getBatteryLevels()[0]);
        info.putExtra("StatusRightBatteryLevel", batteryInfo.getBatteryLevels()[1]);
        info.putExtra("StatusCaseBatteryLevel", batteryInfo.getBatteryLevels()[2]);
        info.putExtra("StatusLeftBatteryCharging", batteryInfo.getChargingFlags()[0]);
        info.putExtra("StatusRightBatteryCharging", batteryInfo.getChargingFlags()[1]);
        info.putExtra("StatusCaseBatteryCharging", batteryInfo.getChargingFlags()[2]);
        getBaseContext().sendBroadcast(info);
    }

    private void sendCloseWidgetBroadcast() {

        Intent info = new Intent();
        info.setAction("CLOSE_BATTERY_WIDGET");
        getBaseContext().sendBroadcast(info);
    }

    /**
     * Uses IMPORTANCE_LOW without vibration for the battery status notification. Below API 26
     * there are no channels, so only the manager is fetched.
     */
    private void createBatteryChannel() {
        batteryNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // create channel for Android O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.notification_airpods_service);
            String channelId = "notification_channel_airpods_battery_info";
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(false);
            batteryNotificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Created lazily on the first timer alert. It uses high importance, vibration and public
     * lockscreen visibility, unlike the battery channel.
     */
    private void createTimerChannel() {
        timerNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // create channel for Android O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.app_name);
            String channelId = "notification_channel_airpods_battery_timer";
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableVibration(true);
            timerNotificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Returns true only when the adapter supports all three: multiple advertisement, offloaded
     * filtering and offloaded scan batching. It returns false when there is no manager or adapter.
     */
    public static boolean isSupported(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return false;
        }

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            return false;
        }

        Log.d(TAG, "isMultipleAdvertisementSupported = " + bluetoothAdapter.isMultipleAdvertisementSupported());
        Log.d(TAG, "isOffloadedFilteringSupported = " + bluetoothAdapter.isOffloadedFilteringSupported());
        Log.d(TAG, "isOffloadedScanBatchingSupported = " + bluetoothAdapter.isOffloadedScanBatchingSupported());

        return (bluetoothAdapter.isMultipleAdvertisementSupported() &&
                bluetoothAdapter.isOffloadedFilteringSupported() &&
                bluetoothAdapter.isOffloadedScanBatchingSupported());
    }

    // check flag bit to see if left and right are flipped
    private boolean isLeftPrimary(String status) {
        // Reads hex character 10, the high nibble of byte 5. Adding 0x10 forces a five-digit
        // binary string for any nibble from 0 to 15, so character 3 is always the 0x2 bit. For
        // example, 0x5 gives 21, "10101", so left is primary; 0x2 gives 18, "10010", so the sides
        // are flipped.
        String flippedString = "" + status.charAt(10);
        int n = Integer.parseInt(flippedString, 16);

        String nString = Integer.toString(n + 0x10, 2);
        return nString.charAt(3) == '0';
    }

    /**
     * cancelAll applies to every notification this app has posted, so it also clears any timer
     * alert.
     */
    private void cancelBatteryNotifications() {
        if (batteryNotificationManager == null) {
            return;
        }

        try {
            batteryNotificationManager.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cancelTimerNotifications() {
        if (timerNotificationManager == null) {
            return;
        }

        try {
            timerNotificationManager.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateBatteryState(String name, String address, boolean isConnected, int[] batteryLevels, boolean[] charging) {
        // Name or address is null until an ACL event or the headset lookup sets connectedName and
        // connectedAddress.
        if (name == null || address == null || batteryLevels == null || charging == null) return;

        // The stored device is updated only when the connected flag, any level or any charging
        // flag differs from the reading; otherwise nothing downstream runs.
        boolean statusChanged = false;
        AirPodsDevice device = null;
        for (AirPodsDevice dev : devices) {
            if (dev.address.equals(address)) {
                device = dev;
                break;
            }
        }
        // Unlike updateConnection, an unknown address is not added here; the reading is dropped.
        if (device == null) {
            Log.e(TAG, "new devices event happened!!");
            return;
        }

        // check status changed
        if (device.connected != isConnected
                || device.leftLevel != batteryLevels[0]
                || device.rightLevel != batteryLevels[1]
                || device.caseLevel != batteryLevels[2]
                || device.leftCharging != charging[0]
                || device.rightCharging != charging[1]
                || device.caseCharging != charging[2] ) {
            statusChanged = true;
            device.name = name;
            device.address = address;
            device.connected = isConnected;

            // While connected, a part reported as -1 takes the last known level. The comparison
            // above ran on the raw -1, so that alone still counts as a change. For example, with a
            // stored left level of 75 and a reading of -1, a change is detected and left stays 75.
            // The caller's array is overwritten, so the notification and broadcast show 75 as
            // well.
            if (isConnected && batteryLevels[0] == -1) batteryLevels[0] = device.leftLevel;
            device.leftLevel = batteryLevels[0];

            if (isConnected && batteryLevels[1] == -1) batteryLevels[1] = device.rightLevel;
            device.rightLevel = batteryLevels[1];

            if (isConnected && batteryLevels[2] == -1) batteryLevels[2] = device.caseLevel;
            device.caseLevel = batteryLevels[2];
            device.leftCharging = charging[0];
            device.rightCharging = charging[1];
            device.caseCharging = charging[2];
        }

        if (!statusChanged) {
            return;
        }

        // Runs on the device fields just updated, so alerts see the substituted levels.
        checkTimerAlerts(device);

        boolean isAllConnected = false;

        // The detail screen opens once per connection, on the first changed reading that has
        // either all three levels known or only the right level known (left and case both -1).
        if (!device.alerted && isConnected){
            if ((batteryLevels[0] != -1 && batteryLevels[1] != -1 && batteryLevels[2] != -1) ||
                    (batteryLevels[0] == -1 && batteryLevels[1] != -1 && batteryLevels[2] == -1)) {
                isAllConnected = true;
                device.alerted = true;
            }
        }

        int device_index = 0;
        for (int i = 0; i < devices.size(); ++i) {
            if (devices.get(i).address.equals(address)) {
                device_index = i;
                devices.set(device_index, device);
                break;
            }
        }

        Log.d(TAG, "send AirPods information(id=" + device_index + ")");

        updateNotification(device_index, name, address, isConnected, batteryLevels, charging);

        // Besides building the payload, this writes the reading to DeviceDatabase when the address
        // is already saved there.
        EarphoneDevice batteryInfo = buildBatteryInfo(isConnected, name, address, true, batteryLevels[0], batteryLevels[1], batteryLevels[2], charging[0], charging[1], charging[2]);

        // Widget表示
        if (isAllConnected) {
            showWidget(batteryInfo);
        }

        // ブロードキャスト
        sendBatteryBroadcast(batteryInfo);
    }

    /**
     * batteryLevels and charging are null on the disconnect path, which only reaches the cancel
     * branch.
     */
    private void updateNotification(int device_index, String name, String address, boolean isConnected, int[] batteryLevels, boolean[] charging) {
        // Notificationが無効になっていたらすべて削除
        final boolean notification_enabled = prefs.getBoolean("key_pref_enable_notification", true);
        // Disabling also drops the manager, so the next enabled call recreates it and its channel
        // through createBatteryChannel.
        if (notification_enabled == false) {
            if (batteryNotificationManager != null) {
                cancelBatteryNotifications();
                batteryNotificationManager = null;
            }
            return;
        }

        if (batteryNotificationManager == null) {
            // create channel for Android O
            createBatteryChannel();
        }

        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(this,
                "notification_channel_airpods_battery_info");
        builder.setSmallIcon(R.drawable.notification_icon);
        builder.setOngoing(false);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
        if (isConnected) {
            // build notification
            builder.setContentTitle(name + " " + getString(R.string.battery_level));

            String batteryLevelStr = "";
            // When only the right level is known, a single value is shown under the bluetooth_lr
            // label. Otherwise each known part is appended and unknown parts are omitted: {80, -1,
            // 45} gives the left entry 80% followed by the case entry 45%.
            if (batteryLevels[0] == -1 && batteryLevels[1] != -1 && batteryLevels[2] == -1) {
                batteryLevelStr = getString(R.string.bluetooth_lr) + ": " + batteryLevels[1] + "% ";

            }else {
                if (batteryLevels[0] != -1)
                    batteryLevelStr = getString(R.string.airpods_l) + ": " + batteryLevels[0] + "% ";
                if (batteryLevels[1] != -1)
                    batteryLevelStr = batteryLevelStr + getString(R.string.airpods_r) + ": " + batteryLevels[1] + "% ";
                if (batteryLevels[2] != -1)
                    batteryLevelStr = batteryLevelStr + getString(R.string.airpods_case) + ": " + batteryLevels[2] + "% ";
            }
            builder.setContentText(batteryLevelStr);
            builder.setUsesChronometer(false);
            builder.setAutoCancel(false);

            Intent tapIntent = new Intent(this,  MainActivity.class);
            tapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT shares one pending intent for MainActivity, so
            // the timer alert's tap keeps working.
            PendingIntent tapPendingIntent = PendingIntent.getActivity(this, 0, tapIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(tapPendingIntent);

            // The id is the list index, so each device keeps one notification, and each update
            // replaces it.
            batteryNotificationManager.notify(device_index, builder.build());
        } else {
            Log.d(TAG, "clear notification");
            batteryNotificationManager.cancel(device_index);
        }
    }

    private EarphoneDevice buildBatteryInfo(boolean connected, String name, String address, boolean airPods, int batteryLevelLeft, int batteryLevelRight, int batteryLevelCase, boolean leftCharging, boolean rightCharging, boolean caseCharging) {
        EarphoneDevice batteryInfo = new EarphoneDevice(name, address);
        batteryInfo.setConnected(airPods);
        batteryInfo.setCharging(connected);
        batteryInfo.setBatteryLevels(batteryLevelLeft, batteryLevelRight, batteryLevelCase);
        batteryInfo.setChargingFlags(leftCharging, rightCharging, caseCharging);
        batteryInfo.setTimestamp(System.currentTimeMillis());

        // Only devices already saved are updated; unsaved addresses are not inserted.
        DeviceDatabase pairedDeviceDB = new DeviceDatabase(this);
        if (pairedDeviceDB.isDeviceSaved(address)) {
            pairedDeviceDB.updateDevice(batteryInfo);
        }

        return batteryInfo;
    }

    /**
     * Does nothing when the auto-show preference is off. The Activity is started with NEW_TASK
     * because a service has no task of its own.
     */
    private void showWidget(EarphoneDevice batteryInfo) {
        // 詳細画面を表示する
        final boolean show_ui = prefs.getBoolean("key_pref_enable_auto_show_ui", true);
        if (show_ui == false) {
            return;
        }

        Log.d(TAG, "show widget");
        Intent detail_intent = new Intent(this, DeviceInfoActivity.class);
        detail_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        detail_intent.putExtra("ITEM", batteryInfo);
        startActivity(detail_intent);
    }

    /**
     * Returns a snapshot of the first connected device in list order, or null when none is
     * connected or the service is not running.
     */
    public static EarphoneDevice getConnectedBatteryInfo() {
        if (devices == null) {
            return null;
        }
        for (AirPodsDevice dev : devices) {
            if (dev.connected) {
                EarphoneDevice info = new EarphoneDevice(dev.name, dev.address);
                info.setConnected(true);
                info.setBatteryLevels(dev.leftLevel, dev.rightLevel, dev.caseLevel);
                info.setChargingFlags(dev.leftCharging, dev.rightCharging, dev.caseCharging);
                info.setCharging(true);
                info.setEnabled(true);
                return info;
            }
        }
        return null;
    }

    private void checkTimerAlerts(AirPodsDevice dev) {
        if (timerSettings == null || timerSettings.size() <= 0 || dev == null) {
            return;
        }
        // dev の設定を取得する
        for (TimerRecord timerSetting : timerSettings) {
            // Matches the setting's mac against the device address. The return at the end of the
            // loop means only the first matching record is checked.
            if (timerSetting.mac.equals(dev.address) == false) continue;

            // 設定が有効なものがあったらチェック
            for(int i = 0; i < timerSetting.timerEnabled.length; ++i) {
                if (timerSetting.timerEnabled[i] == false) continue;

                boolean alert = false;
                // For LR, both buds share one hysteresis flag, so they are checked as one level:
                // the higher one for Up and the lower known one for Down. The alert fires when
                // either bud crosses and re-arms when both are back.
                if (timerSetting.timerTarget[i] == TimerRecord.Target.LR) {
                    int l = dev.leftLevel, r = dev.rightLevel;
                    if (shouldAlert(timerSetting, i, timerSetting.timerType[i] == TimerRecord.TimerType.Up ? Math.max(l, r)
                            : l < 0 ? r : r < 0 ? l : Math.min(l, r))) {
                        alert = true;
                    }
                } else if (timerSetting.timerTarget[i] == TimerRecord.Target.L) {
                    if (shouldAlert(timerSetting, i, dev.leftLevel)) {
                        alert = true;
                    }
                } else if (timerSetting.timerTarget[i] == TimerRecord.Target.R) {
                    if (shouldAlert(timerSetting, i, dev.rightLevel)) {
                        alert = true;
                    }
                }  else if (timerSetting.timerTarget[i] == TimerRecord.Target.Case) {
                    if (shouldAlert(timerSetting, i, dev.caseLevel)) {
                        alert = true;
                    }
                }

                if (alert) {
                    // The text shows the configured threshold, timerSetting.batteryLevels[i][0],
                    // not the level that triggered the alert.
                    showTimerNotification(dev.name, timerSetting.timerTarget[i], timerSetting.timerType[i], timerSetting.batteryLevels[i][0]);
                }
            }
            // only the first setting for this device is used
            return;
        }
    }

    /**
     * One-shot alert with 10-point hysteresis kept in timerFired. Up with threshold 80 fires once
     * at >=80 and re-arms only at <=70. Down with threshold 20 fires once at <=20 and re-arms at
     * >=30.
     */
    private boolean shouldAlert(TimerRecord timerSetting, int index, int actual) {
        if (timerSetting.timerType[index] == TimerRecord.TimerType.Up) {
            if (timerSetting.timerFired[index] == false && actual >= timerSetting.batteryLevels[index][0]) {
                // timerFired is changed on the shared TimerRecord objects, so fired state lasts
                // until the settings are reloaded.
                timerSetting.timerFired[index] = true;
                return true;
            }
            // For Up, an unknown level (-1) is always at or below the re-arm point, so a missing
            // reading re-arms a fired alert. For a threshold of 5 the re-arm point floors at 0.
            if (timerSetting.timerFired[index] == true && minus10Floored(timerSetting.batteryLevels[index][0]) >= actual) {
                timerSetting.timerFired[index] = false;
            }
        } else {
            // An unknown level (-1) is not a fall to the threshold.
            if (timerSetting.timerFired[index] == false && actual >= 0 && actual <= timerSetting.batteryLevels[index][0]) {
                timerSetting.timerFired[index] = true;
                return true;
            }
            // For Down, the re-arm point is capped at 100: a threshold of 95 re-arms only when the
            // level reaches 100.
            if (timerSetting.timerFired[index] == true && plus10Capped(timerSetting.batteryLevels[index][0]) <= actual) {
                timerSetting.timerFired[index] = false;
            }
        }

        return false;
    }

    /**
     * Floors at 0; for example, 5 becomes 0 and 80 becomes 70.
     */
    private int minus10Floored(int v) {
        v -= 10;
        if (v < 0) {
            v = 0;
        }
        return v;
    }

    /**
     * Caps at 100; for example, 95 becomes 100 and 20 becomes 30.
     */
    private int plus10Capped(int v) {
        v += 10;
        if (v > 100) {
            v = 100;
        }
        return v;
    }

    private void showTimerNotification(String name, TimerRecord.Target batteryPart, TimerRecord.TimerType thresholdType, int batteryLevel) {
        // 警報
        Log.d(TAG, "タイマー " + batteryPart + ", type = " + thresholdType + ", " + batteryLevel);

        if (timerNotificationManager == null) {
            // create channel for Android O
            createTimerChannel();
        }

        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(this,
                "notification_channel_airpods_battery_timer");
        builder.setTicker(getString(R.string.app_name));
        builder.setSmallIcon(R.drawable.notification_icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
        // build notification
        builder.setContentTitle(name + " " + getString(R.string.timer_alarm));

        String batteryLevelStr = getString(R.string.battery_level) + ": " + batteryLevel + "%";
        builder.setContentText(batteryLevelStr);
        builder.setUsesChronometer(true);
        builder.setAutoCancel(true);

        Intent tapIntent = new Intent(this,  MainActivity.class);
        tapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent tapPendingIntent = PendingIntent.getActivity(this, 0, tapIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(tapPendingIntent);

        // The fixed id 1 means a new alert replaces any earlier one still shown, whichever device
        // raised it.
        timerNotificationManager.notify(1, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. Any intent
        // passed in is ignored.
        return START_STICKY;
    }
}
