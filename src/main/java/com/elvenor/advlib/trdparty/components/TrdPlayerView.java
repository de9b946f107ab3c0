package com.elvenor.advlib.trdparty.components;

import android.content.Context;
import android.widget.FrameLayout;

import com.elvenor.advlib.__remote__.misc.trdparty.components.TrdPlayerViewClient;

/**
 * A video player the host app supplies through {@link ComponentsAdapter}. It tells its client,
 * on the main thread, what happens to the playback (getClient(), set by the SDK's deck).
 */
public abstract class TrdPlayerView extends FrameLayout {

    private TrdPlayerViewClient mClient;

    public TrdPlayerView(Context context) {
        super(context);
    }

    public void setClient(TrdPlayerViewClient client) {
        mClient = client;
    }

    /** Where to send playback events; null while no deck uses the player. */
    public TrdPlayerViewClient getClient() {
        return mClient;
    }

    /** A host command, e.g. "QKM_MUTE", "QKM_REQUEST_AUDIO_FOCUS". */
    public abstract Object evaluateCommand(String command, Object... args);

    public abstract void setVideoPath(String path);

    public abstract void startPlayback();

    public abstract void stopPlayback();

    public abstract void pause();

    public abstract void resume();

    public abstract void recycle();

    public abstract boolean isPlaying();

    /** In ms. */
    public abstract long getCurrentPosition();

    public abstract void seekTo(long position);

    /** 0 mutes, 1 is full. */
    public abstract void setVolume(int volume);

    public abstract void toggleProgressController(boolean show);
}
