package com.elvenor.advlib.__remote__.ui.incite;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.core.ICliUtils;

/**
 * The head of the task center: the coin server's notice and the coins earned today.
 */
public class TaskCenterBanner extends LinearLayout {

    public static final String BANNER_URL = "https://coin.adsdk.example/taskcenter/banner.json";

    protected final TextView notice;
    protected final TextView taskCoin;

    /** The banner as the coin server answers it. */
    public static class BannerData extends ResponseBody {
        public String notice;
    }

    public TaskCenterBanner(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int pad = ICliUtils.PixelUtils.dp2px(context, 16);
        setPadding(pad, pad, pad, pad);
        setBackgroundColor(0xFFFF8A00);
        notice = new TextView(context);
        notice.setTextColor(Color.WHITE);
        addView(notice);
        taskCoin = new TextView(context);
        taskCoin.setTextColor(Color.WHITE);
        taskCoin.setTextSize(20);
        addView(taskCoin);
        updateTaskCoin(0);
    }

    /**
     * Loads the notice from the coin server and shows it.
     */
    public void loadData() {
        HttpLite.get().doGet(BANNER_URL, null, new HttpLite.HttpCallback<BannerData>() {
            @Override
            public void onSuccess(BannerData body) {
                if (body != null && body.getCode() == 1) {
                    notice.setText(body.notice);
                }
            }
        });
    }

    public void updateTaskCoin(int coin) {
        taskCoin.setText("今日任务金币 " + coin);
    }
}
