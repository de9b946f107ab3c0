package com.elvenor.advlib.__remote__.ui.elements;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that takes no audio focus when it opens a video, so the user's music keeps playing;
 * its owner requests focus itself when the ad should be heard. Its volume is left as it is.
 * Below API 26 VideoView has no such switch and requests focus as before.
 */
public class MutedVideoView extends VideoView {

    public MutedVideoView(Context context) {
        super(context);
        takeNoFocus();
    }

    public MutedVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        takeNoFocus();
    }

    public MutedVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        takeNoFocus();
    }

    private void takeNoFocus() {
        if (Build.VERSION.SDK_INT >= 26) {
            setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
        }
    }
}
