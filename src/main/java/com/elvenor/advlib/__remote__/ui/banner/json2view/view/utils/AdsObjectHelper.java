package com.elvenor.advlib.__remote__.ui.banner.json2view.view.utils;

import android.os.Handler;
import android.os.Looper;

import com.elvenor.advlib.trdparty.components.TrdPlayerView;

/**
 * Helpers of a video ad's views.
 */
public class AdsObjectHelper {

    /**
     * Once posted to the main thread, hands callBack the third-party player's position (ms) every
     * second while it plays; when it has stopped, the runnable stops and isRunning turns false.
     */
    public static abstract class MRunnable implements Runnable {
        private static final Handler sHandler = new Handler(Looper.getMainLooper());
        private final TrdPlayerView mPlayer;
        private volatile boolean mRunning = false;

        public MRunnable(TrdPlayerView player) {
            mPlayer = player;
        }

        public abstract void callBack(int position);

        public boolean isRunning() {
            return mRunning;
        }

        public void setRunning(boolean running) {
            mRunning = running;
        }

        @Override
        public void run() {
            if (!mRunning) {
                return;
            }
            callBack((int) mPlayer.getCurrentPosition());
            if (mPlayer.isPlaying()) {
                sHandler.postDelayed(this, 1000);
            } else {
                mRunning = false;
            }
        }
    }
}
