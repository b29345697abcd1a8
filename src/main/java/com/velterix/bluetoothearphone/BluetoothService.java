/*
 * Runs as a sticky background service that tracks Bluetooth earphone connection and battery events
 * and turns them into status-bar notifications, in-app broadcasts, an auto-opened
 * DeviceInfoActivity and battery-level timer alarms. onCreate loads timers and saved devices into
 * the static lists and reads preferences before registering receivers, because the handlers read
 * those fields. connectionReceiver feeds updateConnectionState, which adds unknown devices and
 * tracks connects and disconnects, and updateDeviceState, which records battery levels, runs
 * timers and refreshes the notification, database and UI. Two in-app receivers switch Bluetooth
 * listening off and on and reload timers, while static helpers let other classes read the device
 * list.
 */
package com.velterix.bluetoothearphone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.velterix.bluetooth.earphonf.R;

import java.util.ArrayList;
import java.util.List;

public class BluetoothService extends Service {
    // デバッグ用
    private static final String TAG = BluetoothService.class.getSimpleName();

    //Preferences
    private static SharedPreferences preferences;

    // 通知
    private NotificationManager notificationManager;
    /**
     * Separate manager for the timer channel, created on the first alarm by createTimerChannel;
     * notificationManager is set in onCreate and can be nulled and recreated by
     * showBatteryNotification.
     */
    private NotificationManager timerNotificationManager;

    // デバイス管理
    private static ArrayList<DeviceState> devices;
    /**
     * Static so findConnectedDevice and isDeviceConnected can read them without the instance; both
     * lists stay null until onCreate runs, and timers is replaced whenever timer settings are
     * reloaded.
     */
    private static List<TimerRecord> timers;

    /**
     * デバイスの状態を保持
     */
    private class DeviceState {
        /**
         * Entries are matched by address; leftBattery -1 means no level is known, and notified
         * marks that the info screen was already opened for the current connection.
         */
        String name = "";
        String address = "";
        int     leftBattery = -1;
        boolean leftCharging = false;
        boolean connected = false;
        boolean notified = false;
    }

    /**
     * Fetches the notification manager and, on API 26 and above, registers the low-importance,
     * non-vibrating channel that showBatteryNotification posts to; showBatteryNotification calls
     * this again after it has dropped the manager.
     */
    private void createConnectionChannel() {
        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification Manager Channel for API 26 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String contentTitle = getString(R.string.notification_bluetooth_service);
            NotificationChannel channel = new NotificationChannel("notification_channel_bluetooth_battery_info",
                    contentTitle, NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Sets up the channel for timer alarms, which is high importance, vibrating and public on the
     * lock screen; it is only called on the first alarm.
     */
    private void createTimerChannel() {
        timerNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification Manager Channel for API 26 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String contentTitle = getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel("notification_channel_bluetooth_battery_timer",
                    contentTitle, NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableVibration(true);
            timerNotificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Returns the first entry marked connected, or null when the list is not loaded or no entry is
     * connected. As in buildBatteryInfo, the charging flag carries the connection state and the
     * connected flag carries the AirPods flag, hence true and false here; only the left level slot
     * is filled, and the other two are -1.
     */
    public static EarphoneDevice findConnectedDevice() {
        if (devices == null)
            return null;

        for (DeviceState value : devices) {
            if (value.connected) {
                EarphoneDevice earDevice = new EarphoneDevice(value.name, value.address);
                earDevice.setCharging(true);
                earDevice.setBatteryLevels(value.leftBattery, -1, -1);
                earDevice.setChargingFlags(value.leftCharging, false, false);
                earDevice.setConnected(false);
                earDevice.setEnabled(true);
                return earDevice;
            }
        }

        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so no binder is returned.
        return null;
    }

    /**
     * Registers one receiver for battery-level, ACL, bond, name, adapter and headset or A2DP
     * profile actions; a failure is logged and leaves the service running without Bluetooth
     * events.
     */
    private void registerDeviceReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.bluetooth.device.action.BATTERY_LEVEL_CHANGED");
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        // headset profile
        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);

        // a2dp profile
        intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);

        try {
            registerReceiver(connectionReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");

        // Timers are loaded first so that checkTimers has them as soon as battery events start
        // arriving.
        timers = new TimerDatabase(this).loadAll();

        devices = new ArrayList<DeviceState>();

        DeviceDatabase database = new DeviceDatabase(this);
        List<EarphoneDevice> devicesArray = database.loadDevices();
        for (EarphoneDevice value : devicesArray) {
            // Saved devices whose connected flag is set are skipped; buildBatteryInfo stores the
            // AirPods flag in that field. Each seeded entry starts disconnected and not notified,
            // with its last saved left level and charging flag.
            if (!value.isConnected()) {
                DeviceState state = new DeviceState();
                state.name = value.getName();
                state.address = value.getAddress();
                state.connected = false;
                state.leftBattery = value.getBatteryLevels()[0];
                state.leftCharging = value.getChargingFlags()[0];
                state.notified = false;
                devices.add(state);
            }
        }

        // Must be set before the receivers are registered below, because showWidget and
        // showBatteryNotification read it on the first event.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Startup receiver
        createConnectionChannel();
        registerDeviceReceiver();

        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("SummyApplications.BluetoothEarphone.Service.On");
            filter.addAction("SummyApplications.BluetoothEarphone.Service.Off");
            // Registered as not exported, so only broadcasts sent from this app can toggle the
            // service or reload timers.
            ContextCompat.registerReceiver(this, serviceToggleReceiver, filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("notify_timer_setting_changed");
            ContextCompat.registerReceiver(this, timerSettingReceiver, filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the start intent
     * itself is not read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 再生成時は再起動
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Each unregister has its own guard, because connectionReceiver may already have been
        // removed by the Service.Off broadcast, and unregisterReceiver throws for a receiver that
        // is not registered.
        try {
            unregisterReceiver(connectionReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            unregisterReceiver(serviceToggleReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            unregisterReceiver(timerSettingReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    // UI アクティビティに表示するために接続状態変更を通知
    private void updateConnectionState(String deviceName, String deviceAddress,
                                       boolean connected) {
        Log.d(TAG, "change connection status(name=" + deviceName + ")");

        // Entries are matched by address only; the name is stored only when a new entry is
        // created.
        DeviceState target = null;
        // アドレスから一致するデバイス情報を取得
        for (DeviceState value : devices) {
            if (!value.address.equals(deviceAddress)) continue;

            target = value;
            break;
        }

        // A first-seen address is added with no battery level, and only the connectivity broadcast
        // is sent; its notification waits until updateDeviceState gets a level.
        if (target == null) {
            DeviceState device = new DeviceState();
            device.name = deviceName;
            device.address = deviceAddress;
            device.connected = connected;
            device.leftBattery = -1;
            device.leftCharging = false;
            device.notified = false;
            devices.add(device);

            //デバイスの接続状態を通知
            broadcastConnectivity( deviceName, deviceAddress, connected );
            //widget is no need to show in here

            return;
        }

        //デバイスの接続状態が変更されると通知
        if(target.connected != connected) {
            broadcastConnectivity(deviceName, deviceAddress, connected);
        }

        // A disconnect clears the level, the charging flag and notified, so the next connection
        // starts fresh and can open the info screen again.
        target.connected = connected;
        if (!connected) {
            target.notified = false;
            target.leftCharging = false;
            target.leftBattery = -1;
        }

        // pos becomes the entry's index in devices and serves as its notification id, so each
        // device keeps its own notification; set stores the same object back. With entries A and
        // B, for example, a disconnect of B cancels notification 1.
        int pos = 0;

        // デバイス情報を更新
        for (int i = 0; i < devices.size(); ++i) {
            DeviceState value = devices.get(i);

            if (!value.address.equals(deviceAddress)) continue;

            devices.set(i, target);
            pos = i;
            break;
        }

        // With connected false, showBatteryNotification only cancels notification pos; the widget
        // is then asked to close.
        if (!connected) {
            //切断消去

            showBatteryNotification(pos, deviceName, deviceAddress, connected, 0, false);
            sendCloseWidgetBroadcast();

            return;
        }

        // This runs only while a level is still known: after repeated connect events without a
        // disconnect, or on the first connect of an entry seeded in onCreate with a saved level.
        if(connected && target.leftBattery != -1) { //接続状態の更新に伴う充電状態の更新

            showBatteryNotification(pos, deviceName, deviceAddress, connected, target.leftBattery, target.leftCharging);
        }

    }

    /**
     * cancelAll acts on all of this app's notifications, not only those on the timer channel.
     */
    private void cancelTimerNotification() {
        if (timerNotificationManager == null)
            return;
        try {
            timerNotificationManager.cancelAll();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Widgetを閉じる
    private void sendCloseWidgetBroadcast() {
        // setPackage limits delivery to receivers inside this app.
        Intent broadIntent = new Intent();
        broadIntent.setAction("CLOSE_BATTERY_WIDGET");
        broadIntent.setPackage(getPackageName());
        getBaseContext().sendBroadcast(broadIntent);
    }

    /**
     * Returns false for a null list or address; otherwise true only when an entry with that
     * address is currently marked connected.
     */
    public static boolean isDeviceConnected(String address) {
        if (devices == null || address == null) {
            return false;
        }

        for (DeviceState device : devices) {
            if (device.address.equals(address) && device.connected) {
                return true;
            }
        }

        return false;
    }

    // デバイスの状態を更新
    private void updateDeviceState(String deviceName, String deviceAddress,
                                   boolean connected, int leftBattery, boolean leftCharging) {
        // Only addresses already added by updateConnectionState or onCreate are updated; an
        // unknown address is logged and dropped, so a battery event that comes before any
        // connection event for that device is lost.
        if (deviceName == null || deviceAddress == null)
            return;

        DeviceState target = null;
        // アドレスから一致するデバイス情報を取得
        for (DeviceState value : devices) {
            if (!value.address.equals(deviceAddress)) continue;

            target = value;
            break;
        }

        if (target == null) {
            Log.e(TAG, "new devices event happened!!");
            return;
        }

        // Name, address and state are rewritten only when the connection, level or charging flag
        // differs from what is stored.
        if (target.connected != connected || target.leftBattery != leftBattery
                || target.leftCharging != leftCharging) {
            target.name = deviceName;
            target.address = deviceAddress;
            target.connected = connected;
            target.leftBattery = leftBattery;
            target.leftCharging = leftCharging;
        }

        //タイマーを実行
        checkTimers(target);

        // firstShow is true only on the first connected update after the entry was added or
        // disconnected, so the info screen opens once per connection.
        boolean firstShow = false;
        if (!target.notified) {
            if (connected) {
                //接続時のみ通知
                firstShow = true;
                target.notified = true;
            }
        }

        // pos is the entry index and doubles as the battery notification id, the same as in
        // updateConnectionState.
        int pos = 0;

        // デバイス情報を更新
        for (int i = 0; i < devices.size(); ++i) {
            DeviceState value = devices.get(i);

            if (!value.address.equals(deviceAddress)) continue;

            devices.set(i, target);
            pos = i;
            break;
        }

        Log.d(TAG, "send new bluetooth information(id=" + pos + ")");

        //ステータスバーにバッテリー状態を表示
        showBatteryNotification(pos, deviceName, deviceAddress, connected, leftBattery, leftCharging);

        //バッテリー情報を作成しデータベースを更新
        EarphoneDevice device = buildBatteryInfo(connected, deviceName, deviceAddress, false, leftBattery, leftCharging);

        //WIDGETを表示
        if (firstShow) {
            showWidget(device);
        }

        //表示の更新
        broadcastBatteryInfo(device);
    }

    /**
     * Like cancelTimerNotification, this removes all of the app's notifications; a null manager
     * means notifications were turned off or the service has not yet been created.
     */
    private void cancelBatteryNotification() {
        if (notificationManager == null)
            return;
        try {
            notificationManager.cancelAll();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // uiへ接続状態を通知する
    private void broadcastConnectivity(String deviceName, String deviceAddress,
                                       boolean connected) {
        // Receivers read the extras Name, Address and StatusConnect.
        Intent broadIntent = new Intent();
        broadIntent.setAction("BLUETOOTH_CONNECTIVITY_INFO");
        broadIntent.setPackage(getPackageName());
        broadIntent.putExtra("Name", deviceName);
        broadIntent.putExtra("Address", deviceAddress);
        broadIntent.putExtra("StatusConnect", connected);
        getBaseContext().sendBroadcast(broadIntent);
    }

    //ウィジェットを表示
    private void showWidget(EarphoneDevice device) {
        //Check preference
        if(!preferences.getBoolean("key_pref_enable_auto_show_ui", true))
            return;

        // Reached only when auto-show is on, which is also the default when the preference is
        // unset.
        Log.d(TAG, "show widget");

        //ウィジェット表示
        Intent intent = new Intent(this, DeviceInfoActivity.class);
        // NEW_TASK is required to start an activity from a service context; CLEAR_TASK replaces
        // any task already holding that activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("ITEM", device);
        startActivity(intent);
    }

    //画面にバッテリー情報をブロードキャスト
    private void broadcastBatteryInfo(EarphoneDevice device) {
        // StatusConnect is read from isCharging because buildBatteryInfo stores the connection
        // state in the charging flag; only the left level and left charging flag are sent.
        Intent broadIntent = new Intent();
        broadIntent.setAction("BLUETOOTH_BATTERY_INFO");
        broadIntent.setPackage(getPackageName());
        broadIntent.putExtra("Name", device.getName());
        broadIntent.putExtra("Address", device.getAddress());
        broadIntent.putExtra("StatusConnect", device.isCharging());
        broadIntent.putExtra("StatusLeftBatteryLevel", device.getBatteryLevels()[0]);
        broadIntent.putExtra("StatusLeftBatteryCharging", device.getChargingFlags()[0]);
        getBaseContext().sendBroadcast(broadIntent);
    }

    /**
     * Posts or cancels the battery notification whose id is the device's index in devices. With
     * the preference off, all notifications are cancelled and the manager is dropped; the next
     * call with the preference on recreates the manager and the channel.
     */
    private void showBatteryNotification(int id, String deviceName, String address, boolean connected,
                                         int leftBattery, boolean isCharging) {

        //Check preference
        if (!preferences.getBoolean("key_pref_enable_notification", true)) {
            if (notificationManager != null) {
                cancelBatteryNotification();
                notificationManager = null;
            }
            return;
        }
        if (notificationManager == null) createConnectionChannel();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                "notification_channel_bluetooth_battery_info");
        builder.setTicker(getString(R.string.app_name));

        builder.setSmallIcon(
                R.drawable.notification_icon);

        builder.setOngoing(false);

        builder.setLargeIcon(
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));

        if (!connected || leftBattery == -1) {
            //切断もしくは測定不可の場合に通知は不要
            Log.d(TAG, "clear notification");

            notificationManager.cancel(id);
            return;
        }

        // A device named Buds at 80 percent, for example, gets the title "Buds " plus the
        // battery_level string, and the text is the bluetooth_lr label followed by ": 80%".
        builder.setContentTitle(deviceName + " " + getString(R.string.battery_level));
        builder.setContentText(getString(R.string.bluetooth_lr) + ": " + leftBattery + "%");
        builder.setUsesChronometer(false);
        // Not auto-cancelled, so the notification stays after a tap until a disconnect or a lost
        // level cancels it.
        builder.setAutoCancel(false);

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Both notifications use request code 0 with FLAG_UPDATE_CURRENT, so they share one
        // PendingIntent and building either one leaves the other's tap working.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(pendingIntent);

        notificationManager.notify(id, builder.build());
    }

    /**
     * Fills the level slots as left, -1, -1 and the charging flags the same way, stamps the
     * current time, and writes to the database only for addresses already saved, so this never
     * adds a device there. The charging flag receives connected and the connected flag receives
     * airPods.
     */
    private EarphoneDevice buildBatteryInfo(boolean connected,
                                            String deviceName, String deviceAddress,
                                            boolean airPods, int leftBattery, boolean leftCharging) {
        EarphoneDevice device = new EarphoneDevice(deviceName, deviceAddress);
        device.setCharging(connected);
        device.setConnected(airPods);
        device.setBatteryLevels(leftBattery, -1, -1);
        device.setChargingFlags(leftCharging, false, false);
        device.setTimestamp(System.currentTimeMillis());

        //保存済みならデータベースを更新
        DeviceDatabase database = new DeviceDatabase(this);
        if (database.isDeviceSaved(deviceAddress)) {
            database.updateDevice(device);
        }

        return device;
    }

    /**
     * Uses only the first timer record whose mac equals the device address. Each enabled slot is
     * tested against the current left level, and a crossing raises an alarm with that slot's
     * target, type and first threshold value.
     */
    private void checkTimers(DeviceState device) {
        if (timers == null || timers.size() <= 0)
            return;
        if (device == null)
            return;

        for (TimerRecord timer: timers) {
            if (timer.mac.equals(device.address)) {
                for (int i=0; i<timer.timerEnabled.length; i++) {
                    if (timer.timerEnabled[i]) {
                        if (shouldFireTimer(timer, i, device.leftBattery))
                            showTimerNotification(device.name, timer.timerTarget[i], timer.timerType[i], timer.batteryLevels[i][0]);
                    }
                }

                break;
            }
        }
    }

    /**
     * Fires once per crossing and re-arms only after the level moves 15 points back. For example,
     * a Down timer at 20 fires at 20 or below and re-arms at 35 or above. An Up timer at 90 fires
     * at 90 or above and re-arms at 75 or below. timerFired holds the fired state and lives in the
     * loaded records.
     */
    private boolean shouldFireTimer(TimerRecord timer, int index, int leftLevel) {
        if (timer.timerType[index] == TimerRecord.TimerType.Up) {
            if (!timer.timerFired[index] && leftLevel >= timer.batteryLevels[index][0]) {
                timer.timerFired[index] = true;
                return true;
            } else if (timer.timerFired[index] && decreaseLevel(timer.batteryLevels[index][0]) >= leftLevel)
                timer.timerFired[index] = false;
        } else {
            if (!timer.timerFired[index] && leftLevel <= timer.batteryLevels[index][0]) {
                timer.timerFired[index] = true;
                return true;
            } else if (timer.timerFired[index] && increaseLevel(timer.batteryLevels[index][0]) <= leftLevel)
                timer.timerFired[index] = false;
        }

        return false;
    }

    /**
     * Every alarm uses id 1, so a new alarm replaces one still shown; unlike the battery
     * notification, it is cancelled on tap and shows a chronometer.
     */
    private void showTimerNotification(String deviceName, TimerRecord.Target target, TimerRecord.TimerType type, int batteryLevel) {
        Log.d(TAG, "タイマー " + target + ", type = " + type + ", " + batteryLevel);

        if (timerNotificationManager == null)
            createTimerChannel();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "notification_channel_bluetooth_battery_timer");
        builder.setTicker(getString(R.string.app_name));

        builder.setSmallIcon(R.drawable.notification_icon);
        builder.setLargeIcon(
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));

        builder.setContentTitle(deviceName + " " + getString(R.string.timer_alarm));
        builder.setContentText(getString(R.string.battery_level) + ": " + batteryLevel + "%");
        builder.setUsesChronometer(true);
        builder.setAutoCancel(true);

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(pendingIntent);

        timerNotificationManager.notify(1, builder.build());
    }

    /**
     * Caps the level at 100: a Down timer at 90 re-arms at 100, not 105.
     */
    private int increaseLevel(int level) {
        level += 15;

        return (level > 100) ? 100 : level;
    }

    /**
     * Floors the level at 0: an Up timer at 10 re-arms only when the level reaches 0.
     */
    private int decreaseLevel(int level) {
        level -= 15;

        return (level < 0) ? 0 : level;
    }

    // bluetooth接続状態変更を受信
    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            // イベントのデバイスを取得
            BluetoothDevice device = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null) {
                return;
            }

            // AirPods events are ignored here completely, so neither their battery level nor their
            // connection state reaches this service's device list.
            if (AirPodsService.isAirPodsDevice(device)) {
                return;
            }

            // Any action that carries the battery extra counts as a connected battery update, with
            // charging taken as false; the extra defaults to -1 when it is absent.
            int batteryLevel = intent.getIntExtra("android.bluetooth.device.extra.BATTERY_LEVEL", -1);

            if (batteryLevel != -1) {
                Log.d(TAG, device.getName() + ", battery = " + batteryLevel);
                updateDeviceState(
                        device.getName(),
                        device.getAddress(),
                        true,
                        batteryLevel,
                        false);
            }

            if (action.isEmpty())
                return;

            // Starts as true, so headset states other than disconnected, such as connecting, and
            // A2DP playing-state events count as connected.
            boolean connected = true;
            if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                // ステータス受信
                int status = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                if (status == BluetoothHeadset.STATE_CONNECTED) {
                    Log.d(TAG, "BluetoothHeadset.STATE_CONNECTED");
                } else if (status == BluetoothHeadset.STATE_DISCONNECTED) {
                    connected = false;
                }
            } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                Log.d(TAG, "BluetoothDevice.ACTION_ACL_CONNECTED");
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED) || action.equals(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)) {
                Log.d(TAG, "BluetoothDevice.ACTION_ACL_DISCONNECTED");
                connected = false;
            } else if (action.equals(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED)) {
                Log.d(TAG, "ACTION_PLAYING_STATE_CHANGED");
            } else {
                // Every other registered action, including the battery-level one handled above,
                // ends here without a connection update.
                return;
            }

            updateConnectionState(
                    device.getName(),
                    device.getAddress(),
                    connected);
        }
    };

    private final BroadcastReceiver serviceToggleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            // Off stops Bluetooth event handling and clears all app notifications, but the service
            // and its other two receivers keep running.
            if (action.equals("SummyApplications.BluetoothEarphone.Service.Off")) {
                //サービス停止時は受信を止めて通知を消す
                Log.d(TAG, "SERVICE OFF");
                try {
                    unregisterReceiver(connectionReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cancelBatteryNotification();
                cancelTimerNotification();
            } else if (action.equals("SummyApplications.BluetoothEarphone.Service.On")) {
                //サービス開始時は受信を再登録
                Log.d(TAG, "SERVICE ON");
                // On registers connectionReceiver again, so Bluetooth events resume.
                registerDeviceReceiver();
            }
        }
    };

    private final BroadcastReceiver timerSettingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equals("notify_timer_setting_changed")) {
                Log.d(TAG, "Timer setting changed");
                // Replaces the whole list with freshly loaded records, so each timer's fired state
                // comes from what loadAll returns and is not carried over from before.
                timers = new TimerDatabase(BluetoothService.this).loadAll(); //リロード
            }
        }
    };
}
