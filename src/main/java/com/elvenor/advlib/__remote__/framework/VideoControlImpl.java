package com.elvenor.advlib.__remote__.framework;

/**
 * Playback control a host app can drive a video ad with.
 */
public interface VideoControlImpl {
    void play();

    void stop();

    void pause();

    void reset();

    void resume();

    void recycle();

    boolean isPlaying();
}
