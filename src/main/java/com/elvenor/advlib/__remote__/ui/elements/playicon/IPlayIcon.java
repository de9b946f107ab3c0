package com.elvenor.advlib.__remote__.ui.elements.playicon;

/**
 * A play button over a video ad, labelled with the video's length. Implementers are Views.
 */
public interface IPlayIcon {
    /** The video's length in seconds, shown as "mm:ss"; 0 or less shows no label. */
    void setTime(int seconds);
}
