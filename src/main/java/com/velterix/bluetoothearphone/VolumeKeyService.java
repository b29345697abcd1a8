package com.velterix.bluetoothearphone;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;
import android.util.Log;

/**
 * Sticky service that passes the direction of each music-volume change to VolumeKeyHandler, along
 * with whether the screen is off. Both receivers are registered in onCreate and released in
 * onDestroy.
 */
public class VolumeKeyService extends Service {
    private static final String TAG = VolumeKeyService.class.getSimpleName();

    private ScreenStateReceiver screenStateReceiver;
    private BroadcastReceiver volumeChangeReceiver;
    private NotificationManager notificationManager;
    private VolumeKeyHandler volumeKeyController;

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    private void cancelNotifications() {
        if (notificationManager == null) {
            return;
        }
        try {
            notificationManager.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        Log.d(TAG , "onCreate()");
        super.onCreate();
        volumeKeyController = new VolumeKeyHandler(this);
        // Assumes the screen is on at start. The next screen on or off broadcast corrects it.
        volumeKeyController.setScreenOff(false);
        screenStateReceiver = new ScreenStateReceiver(new ScreenStateReceiver.ScreenStateListener() {
            @Override
            public void onScreenOn() {
                if (volumeKeyController == null)
                    volumeKeyController = new VolumeKeyHandler(VolumeKeyService.this);
                volumeKeyController.setScreenOff(false);
            }
        
            @Override
            public void onScreenOff() {
                if (volumeKeyController == null)
                    volumeKeyController = new VolumeKeyHandler(VolumeKeyService.this);
                volumeKeyController.setScreenOff(true);
            }
        });
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        try {
            registerReceiver(screenStateReceiver, screenFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        volumeChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (intent != null && intent.getAction() != null) {
                    if (volumeKeyController == null)
                        return;
                    if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
                        // A missing stream type reads as 0, which is not STREAM_MUSIC, so such
                        // broadcasts are dropped.
                        int streamType = intent.
                                getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", 0);
                        if (streamType == AudioManager.STREAM_MUSIC) {
                            int newVolume = intent.
                                    getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
                            int oldVolume = intent.
                                    getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 0);
                            Log.d(TAG, "mVolumeChangeReceiver: type = " + streamType
                                    + ", newVolume = " + newVolume +
                                    ", oldVolume = " + oldVolume);
                            // Only the sign is passed. For example, 7 to 8 gives 1, 8 to 7 gives
                            // -1, and an unchanged value gives 0.
                            volumeKeyController.onVolumeKey(
                                    Integer.compare(newVolume, oldVolume));
                        }
                    }
                }
            }
        };
        IntentFilter volumeFilter = new IntentFilter();
        volumeFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        // 1000 is the top of the priority range apps may use. It only changes order for ordered
        // broadcasts.
        volumeFilter.setPriority(1000);
        try {
            registerReceiver(volumeChangeReceiver, volumeFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The system recreates the service after killing it. The start intent carries nothing this
        // service reads.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG , "onDestroy()");
        // cancelAll clears every notification this app posted, not only this service's.
        cancelNotifications();
        if (screenStateReceiver != null) {
            unregisterReceiver(screenStateReceiver);
        }
        if (volumeChangeReceiver != null) {
            unregisterReceiver(volumeChangeReceiver);
        }
        super.onDestroy();
    }
}
