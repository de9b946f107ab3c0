package com.elvenor.advlib.__remote__.ui.incite.taskcenter;

import android.content.Context;
import android.view.Gravity;

import com.elvenor.advlib.__remote__.ui.incite.TaskCenterBanner;

/**
 * The task center's head in the new look: centred, with the day's coins large.
 */
public class TaskCenterBannerNew extends TaskCenterBanner {

    public TaskCenterBannerNew(Context context) {
        super(context);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setBackgroundColor(0xFFFF5A36);
        taskCoin.setTextSize(28);
    }
}
