package com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.overrideview;

import android.content.Context;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.PlayerDeck;

/**
 * The PlayerDeck of a template: PlayerDeck2Helper gives it its ad and options first, then builds
 * it with initView().
 */
public class PlayerDeck2 extends PlayerDeck {

    private boolean viewReady;
    private boolean showDownload;

    public PlayerDeck2(Context context) {
        super(context);
    }

    /** The constructor's init waits for initView(), when the ad is known. */
    @Override
    protected void init(boolean showDownLoad) {
        if (viewReady) {
            super.init(showDownLoad);
        }
    }

    public void setmAdsObject(AdsObject adsObject) {
        mAdsObject = adsObject;
    }

    public void setShowDownload(boolean showDownload) {
        this.showDownload = showDownload;
    }

    public void initView() {
        viewReady = true;
        init(showDownload);
    }

    /** true starts the video now (an automatic start), whatever the network. */
    public void autoStartByConfig(boolean autoStart) {
        if (autoStart) {
            startPlay();
        }
    }
}
