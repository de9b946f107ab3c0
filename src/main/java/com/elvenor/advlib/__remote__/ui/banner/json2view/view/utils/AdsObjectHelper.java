package com.elvenor.advlib.__remote__.ui.banner.json2view.view.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.PlayerDeck;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.overrideview.PlayerDeck2;
import com.elvenor.advlib.trdparty.components.TrdPlayerView;

import java.util.Map;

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

    /**
     * Moves sinkView (a template's "videoSinkElements") onto container, hidden, and pops it up
     * once the deck has played style seconds (the deck tells positions up to 5 s); a tap on it
     * closes it. Its showing and its closing (with the ms it was shown) are reported. The sink's
     * own clicks came with its template, so clickListeners adds none.
     */
    public void initVideoPopupWindow(final Context context, final AdsObject adsObject, ViewGroup container,
                                     PlayerDeck2 deck, final View sinkView,
                                     Map<String, View.OnClickListener> clickListeners, final int style) {
        if (sinkView.getParent() != null) {
            ((ViewGroup) sinkView.getParent()).removeView(sinkView);
        }
        sinkView.setVisibility(View.GONE);
        container.addView(sinkView);
        final long[] shownAt = {0};
        deck.setOnVideoPlayingListener(new PlayerDeck.OnVideoPlayingListener() {
            @Override
            public void onPlaying(long position) {
                if (shownAt[0] == 0 && position / 1000 >= style) {
                    shownAt[0] = System.currentTimeMillis();
                    sinkView.setVisibility(View.VISIBLE);
                    ReportHelper.reportVideoPopupWindowShow(context, adsObject);
                }
            }
        });
        sinkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sinkView.getVisibility() == View.VISIBLE) {
                    sinkView.setVisibility(View.GONE);
                    ReportHelper.reportCloseVideoPopupwindow(context, adsObject, System.currentTimeMillis() - shownAt[0]);
                }
            }
        });
    }
}
