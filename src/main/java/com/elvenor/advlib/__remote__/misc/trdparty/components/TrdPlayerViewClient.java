package com.elvenor.advlib.__remote__.misc.trdparty.components;

import android.os.Bundle;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.trdparty.components.TrdPlayerView;

import java.util.Map;

/**
 * Receives the playback events of a host's {@link TrdPlayerView} for one ad; it attaches itself to
 * the player when built. Subclasses override the events they act on.
 */
public class TrdPlayerViewClient {

    private final AdsObject mAdsObject;
    /** Where playback is ended, in ms; -1 plays to the video's own end. */
    private int mUserDuration = -1;

    public TrdPlayerViewClient(TrdPlayerView player, AdsObject ad) {
        mAdsObject = ad;
        player.setClient(this);
    }

    public void setUserDuration(int ms) {
        mUserDuration = ms;
    }

    public void onStartsPlayback(TrdPlayerView player, Bundle bundle) {
    }

    public void onStopPlayback(TrdPlayerView player, Bundle bundle) {
    }

    public void onCompletePlayback(TrdPlayerView player, Bundle bundle) {
    }

    /** Reports the error, as the SDK's own player does. */
    public void onErrorPlayback(TrdPlayerView player, String errMsg, Bundle bundle) {
        Map<String, String> data = new ICliUtils.MapFactory<String, String>().append("op1", "TRD_PLAYBACK_ERROR")
                .append("op2", String.valueOf(errMsg))
                .append("t", mAdsObject.native_material != null && mAdsObject.native_material.type == 15 ? "incite_video" : "lpload")
                .getMap();
        NetUtils.AsyncRcvReport(player.getContext(), mAdsObject, data);
    }

    public void onMediaRenderingStart(TrdPlayerView player, Bundle bundle) {
    }

    public void onMediaRenderingStop(TrdPlayerView player, Bundle bundle) {
    }

    /** The position moved on (ms): at the user duration playback stops and completes. */
    public void onPlaybackStepping(TrdPlayerView player, long steppingTime, long totalTime, Bundle bundle) {
        if (mUserDuration > 0 && steppingTime >= mUserDuration) {
            player.stopPlayback();
            onCompletePlayback(player, bundle);
        }
    }

    public void onPlayerVisibilitySwitching(TrdPlayerView player, int visibility) {
    }
}
