package com.elvenor.advlib.__remote__.framework.minterface;

/**
 * Callbacks of the video player's views.
 */
public interface PlayerCallBack {

    /** What a tap on the play icon does. */
    interface CallStart {
        void callStart();
    }
}
