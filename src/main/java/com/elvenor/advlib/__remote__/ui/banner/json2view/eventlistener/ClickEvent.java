package com.elvenor.advlib.__remote__.ui.banner.json2view.eventlistener;

import android.content.Context;
import android.view.View;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.IView;

/**
 * Click actions of template views.
 */
public class ClickEvent {

    /** Reports the ad's click and opens it: its deep link, else its page. */
    public static class JumpH5 implements View.OnClickListener {
        private final Context context;
        private final IView iView;

        public JumpH5(Context context, IView iView) {
            this.context = context;
            this.iView = iView;
        }

        @Override
        public void onClick(View v) {
            AdsObject ad = iView.getAdsObject();
            ad.onClickedReport();
            if (!ad.handleDeeplink(context)) {
                ad.doJumpSurfing(context, null, ad.native_material.h5_url);
            }
        }
    }
}
