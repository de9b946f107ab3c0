/*
 * Builds the task-center screen on top of InciteADLayout and keeps its banner's coin figure
 * current. The header is a TaskCenterBannerNew created in getHead. The coin total is rebuilt from
 * today's stored done tasks in updateTaskCoinNumber, which refresh calls. Between rebuilds, update
 * adds coins from task events. Banner work is skipped until getHead has set the banner field.
 */
package com.elvenor.advlib.__remote__.ui.incite.taskcenter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RelativeLayout;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.core.coreutils.Preconditions;
import com.elvenor.advlib.__remote__.ui.incite.AppStoreFragment;
import com.elvenor.advlib.__remote__.ui.incite.EventMsg;
import com.elvenor.advlib.__remote__.ui.incite.InciteADLayout;
import com.elvenor.advlib.__remote__.ui.incite.MyTask;
import com.elvenor.advlib.__remote__.ui.incite.TaskCenterBanner;
import com.elvenor.advlib.__remote__.ui.incite.TaskModel;
import com.elvenor.advlib.ui.front.TaskCenterRefreshListener;

import java.util.List;
import java.util.Observable;

public class TaskCenterLayout extends InciteADLayout {
    private TaskCenterBanner banner;
    /**
     * Today's raw coin sum, before any coin_type multiplier.
     */
    private int mTaskCoinNumber;

    public TaskCenterLayout(Context context) {
        super(context);
    }

    public TaskCenterLayout(Context context, Bundle args, Fragment hostFragment) {
        super(context, args, hostFragment);
    }

    /**
     * Has no body, so calling it loads nothing.
     */
    public void loadData(Context context) {
    }

    public void refresh(Context context, TaskCenterRefreshListener listener) {
        if (this.banner != null) {
            this.banner.loadData();
            this.updateTaskCoinNumber();
        }

        // Only the first fragment is refreshed, and only if it is an AppStoreFragment. When this
        // branch is skipped, the listener is never passed on.
        if (Preconditions.isNotBlank(this.fragments) && this.fragments.get(0) instanceof AppStoreFragment) {
            ((AppStoreFragment)this.fragments.get(0)).refresh(context, listener);
        }

    }

    protected View getHead(Context context) {
        this.banner = new TaskCenterBannerNew(context);
        return this.banner;
    }

    public void updateTaskCoinNumber() {
        // Reset first so repeated calls do not double count. If loading throws midway, the partial
        // sum stays.
        this.mTaskCoinNumber = 0;

        try {
            List<MyTask> myTasks = TaskModel.loadDoneTasksFromLocal();
            if (myTasks != null && !myTasks.isEmpty()) {
                for(int i = 0; i < myTasks.size(); ++i) {
                    MyTask task = myTasks.get(i);
                    // Only tasks stamped today count. For example, 10 coins today and 5 yesterday
                    // give 10.
                    if (ICliUtils.DateUtils.isToday(task.getTime())) {
                        this.mTaskCoinNumber += task.getCoin();
                    }
                }
            }

            if (this.banner != null) {
                int coinType = 0;
                if (this.args != null) {
                    coinType = this.args.getInt("coin_type");
                }

                int coin = this.mTaskCoinNumber;
                // coin_type 1 shows six times the total, so 10 shows as 60. Missing args or any
                // other value show it unchanged.
                if (coinType == 1) {
                    coin = this.mTaskCoinNumber * 6;
                }

                this.banner.updateTaskCoin(coin);
            }
        } catch (Exception e) {
            e.printStackTrace();
            BugMan.AsyncReportException(this, e.getMessage(), e);
        }

    }

    public void update(Observable observable, Object arg) {
        EventMsg msg = (EventMsg)arg;
        if (msg.what == 17) {
            if (this.tabPage != null) {
                ((RelativeLayout.LayoutParams)this.tabPage.getLayoutParams()).addRule(RelativeLayout.BELOW, 0);
                this.tabPage.requestLayout();
                this.tabPage.setTranslationY(this.bannerHeight);
            }
        } else {
            MyTask myTask;
            if (msg.what == 19) {
                if (this.tabLayout != null && msg.obj != null && msg.obj instanceof String) {
                    String source = (String)msg.obj;
                    // Event 19 dots tab 1 unless the String source mentions InciteADActivity.
                    if (!source.contains("InciteADActivity")) {
                        this.tabLayout.showDot(1);
                    }

                    return;
                }
            } else if (msg.what == 11) {
                myTask = (MyTask)msg.obj;
                if (myTask == null || !myTask.isAddSuccess()) {
                    return;
                }

                // Event 11 counts only successfully added tasks and formats the total through
                // AppStoreFragment.getCoin.
                this.mTaskCoinNumber += myTask.getCoin();
                this.banner.updateTaskCoin(AppStoreFragment.getCoin(this.mTaskCoinNumber));
            }
        }

    }
}
