package com.elvenor.advlib.__remote__.ui.banner.json2view.view.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.elvenor.advlib.trdparty.components.ComponentsAdapter;
import com.elvenor.advlib.trdparty.components.TrdPlayerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A pool of the host's third-party players (enable_videomanager): a player whose deck left the
 * window serves the next deck.
 */
public class VideoManager {

    private static VideoManager sInstance;

    private final List<TrdPlayerView> mPlayers = new ArrayList<>();
    /** Pooled players no window shows. */
    private final List<TrdPlayerView> mFree = new ArrayList<>();
    private volatile boolean mWebviewPlayerVisible = false;

    public static synchronized VideoManager getInstance() {
        if (sInstance == null) {
            sInstance = new VideoManager();
        }
        return sInstance;
    }

    /**
     * A free pooled player, taken off its old parent, else a new "AdVideoView" from the host's
     * ComponentsAdapter; null when the host has none.
     */
    public synchronized TrdPlayerView getAvailablePlayerFromList(Context context) {
        if (!mFree.isEmpty()) {
            TrdPlayerView player = mFree.remove(0);
            if (player.getParent() instanceof ViewGroup) {
                ((ViewGroup) player.getParent()).removeView(player);
            }
            return player;
        }
        ComponentsAdapter adapter = ComponentsAdapter.getInstance();
        Object component = adapter == null ? null : adapter.newComponentsInstance("AdVideoView", context);
        if (!(component instanceof TrdPlayerView)) {
            return null;
        }
        TrdPlayerView player = (TrdPlayerView) component;
        player.evaluateCommand("QkmSetVerion", 15);
        player.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                synchronized (VideoManager.this) {
                    mFree.remove(v);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                synchronized (VideoManager.this) {
                    mFree.add((TrdPlayerView) v);
                }
            }
        });
        mPlayers.add(player);
        return player;
    }

    /** Whether a player the host shows in a web page is on screen; decks then don't start. */
    public boolean isWebviewPlayerVisible() {
        return mWebviewPlayerVisible;
    }

    /** The host's switch for isWebviewPlayerVisible. */
    public void setWebviewPlayerVisible(boolean visible) {
        mWebviewPlayerVisible = visible;
    }

    public synchronized void pauseOthersPlayers(TrdPlayerView keep) {
        for (TrdPlayerView player : mPlayers) {
            if (player != keep && player.isPlaying()) {
                player.pause();
            }
        }
    }
}
