package com.elvenor.advlib.__remote__.ui.elements;

import android.content.Context;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.PlayerDeck;
import com.elvenor.advlib.__remote__.ui.incite.video.InciteVideoReportHelper;

/**
 * The end card of an incentive video: it replays on the deck it is given and reports as the
 * incentive video does, with the seconds played.
 */
public class InciteVideoEndView extends VideoEndView {

    private PlayerDeck mPlayerDeck;

    public InciteVideoEndView(Context context, AdsObject ad, String pageType) {
        super(context, ad, pageType);
    }

    public void setPlayerDeck(PlayerDeck deck) {
        mPlayerDeck = deck;
    }

    @Override
    protected void report(String event) {
        InciteVideoReportHelper.reportEventWithTime(getContext(), mAdsObject, event,
                (int) mAdsObject.getPlayTime(), mAdsObject.native_material.duration, "");
    }

    @Override
    protected void replay() {
        if (mPlayerDeck != null) {
            mPlayerDeck.replay();
        }
    }
}
