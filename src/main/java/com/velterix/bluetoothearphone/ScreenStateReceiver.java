/*
 * Forwards system screen-off and screen-on broadcasts to the listener given at construction. Since
 * it takes a constructor argument, its owner registers it in code for those actions. A null
 * action, a null listener or any other action is ignored.
 */
package com.velterix.bluetoothearphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenStateReceiver extends BroadcastReceiver {
    /**
     * Can be null. onReceive then ignores every broadcast.
     */
    private ScreenStateListener listener;

    /**
     * Constructor
     *
     * @param listener Listener
     */
    public ScreenStateReceiver(ScreenStateListener listener) {
        this.listener = listener;
    }

    /**
     * Screen on and off event broadcast receiver
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;
        if (listener == null) return;

        // Any action other than these two falls through and is ignored.
        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            listener.onScreenOff();
        } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
            listener.onScreenOn();
        }
    }

    /**
     * Screen on&off event interface
     */
    interface ScreenStateListener {
        void onScreenOn();

        void onScreenOff();
    }
}
