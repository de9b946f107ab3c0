/*
 * Registers one BroadcastReceiver on the application context and turns screen-on, screen-off,
 * user-present and home-key broadcasts into calls on a ScreenStateListener. Call begin to start
 * and unregisterListener to stop; begin can be called again to switch listeners.
 */
package com.elvenor.advlib.__remote__.ui.banner.json2view.eventlistener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells a listener when the screen goes on or off, the user unlocks, or the home key is pressed.
 */
public class ScreenListener {

    private final Context mContext;
    private BroadcastReceiver mReceiver;

    public ScreenListener(Context context) {
        // The application context keeps the registration independent of the caller's activity.
        mContext = context.getApplicationContext();
    }

    /** Starts listening; a listener given before is dropped. */
    public void begin(final ScreenStateListener listener) {
        // Removes any earlier receiver first, so each instance has at most one registered.
        unregisterListener();
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    listener.onScreenOn();
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    listener.onScreenOff();
                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    listener.onUserPresent();
                } else if ("homekey".equals(intent.getStringExtra("reason"))) {
                    listener.onHomePressed();
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        mContext.registerReceiver(mReceiver, filter);
    }

    public void unregisterListener() {
        // Does nothing when no receiver is registered, so it can be called more than once.
        if (mReceiver != null) {
            try {
                mContext.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                // not registered
            }
            mReceiver = null;
        }
    }

    public interface ScreenStateListener {
        void onScreenOn();

        void onScreenOff();

        void onUserPresent();

        void onHomePressed();
    }
}
