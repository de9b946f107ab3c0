/*
 * A new listener is made for each card through getListener, holding the context and ad it acts on;
 * the same h5_url serves as the download address or as the page to open, depending on the
 * interaction type.
 */
package com.elvenor.advlib.__remote__.ui.incite.video;

import android.content.Context;
import android.view.View;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.DownloadMan;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.notification.DownloadNotification;

import java.util.UUID;

/**
 * The click on the incite cards: reports the clicked view's tag (its CLICK_TYPE_*) and the ad's
 * click, then downloads the app (interaction type 2) or opens the ad: its deep link, else its page.
 */
public class InciteVideoBtnClickListener implements View.OnClickListener {
    private final Context mContext;
    private final AdsObject mAdsObject;

    private InciteVideoBtnClickListener(Context context, AdsObject adsObject) {
        mContext = context;
        mAdsObject = adsObject;
    }

    /**
     * The constructor is private, so every listener comes from here.
     */
    public static View.OnClickListener getListener(Context context, AdsObject adsObject) {
        return new InciteVideoBtnClickListener(context, adsObject);
    }

    @Override
    public void onClick(View v) {
        // String.valueOf turns a view with no tag into the event "null".
        InciteVideoReportHelper.reportEvent(mContext, mAdsObject, String.valueOf(v.getTag()));
        // Both reports are sent before the action starts.
        mAdsObject.onClickedReport();
        String url = mAdsObject.native_material.h5_url;
        if (mAdsObject.getInteractionType() == 2) {
            String name = ICliUtils.HTTPUtils.guessFileName(url, "", "application/octet-stream", UUID.randomUUID().toString(), "apk");
            // The builder and the notification get the application context, while startDownload
            // gets the click's context and the app name.
            DownloadMan.builder(mContext.getApplicationContext())
                    .downloadUrl(url)
                    .fileName(name)
                    .notification(DownloadNotification.newInstance(mContext.getApplicationContext(), mAdsObject, mAdsObject.getStash("alter_rcv_tag", "incite_video")))
                    .build()
                    .startDownload(mContext, mAdsObject.getAppName());
        } else if (!mAdsObject.handleDeeplink(mContext)) {
            // The page opens only when handleDeeplink returns false.
            mAdsObject.doJumpSurfing(mContext, null, url);
        }
    }
}
