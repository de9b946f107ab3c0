/*
 * Tests TaskCenterLayout's head sum, refresh, task rows and EventBus handling. The sum comes from
 * the done tasks stored in UniBundle under incite_done_tasks, counting only today's. With a host
 * fragment and coin_type 1 the sum is shown six-fold. Built from a context alone, the layout shows
 * only the head with the raw sum. doneTasks resets both the EventBus observers and the stored
 * tasks before each test, so layouts from earlier tests neither receive events nor change the sum.
 */
package com.elvenor.advlib.__remote__.ui.incite.taskcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.SdkTestBase;
import com.elvenor.advlib.__remote__.core.clicache.universe.UniBundle;
import com.elvenor.advlib.__remote__.ui.incite.EventBus;
import com.elvenor.advlib.__remote__.ui.incite.EventMsg;
import com.elvenor.advlib.__remote__.ui.incite.HttpLite;
import com.elvenor.advlib.__remote__.ui.incite.MyTask;
import com.elvenor.advlib.__remote__.ui.incite.ResponseBody;
import com.elvenor.advlib.__remote__.ui.incite.TaskModel;
import com.elvenor.stubs.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class TaskCenterLayoutTest extends SdkTestBase {

    private static final long DAY = 24 * 3600 * 1000L;

    @Before
    public void doneTasks() {
        // Removing all observers keeps layouts from earlier tests from reacting to this test's
        // posts.
        EventBus.get().deleteObservers();
        List<MyTask> tasks = new ArrayList<MyTask>();
        // Only today's task counts: the 100-coin task two days back is left out, so the raw sum is
        // 7.
        tasks.add(new MyTask(100, System.currentTimeMillis() - 2 * DAY, true)); // not today
        tasks.add(new MyTask(7, System.currentTimeMillis(), true));
        UniBundle.putObject("incite_done_tasks", tasks);
    }

    /** Every text the view shows, children in order. */
    private static String text(View v) {
        // Each TextView's text is followed by "|", taken depth-first. Views that are neither
        // TextView nor ViewGroup add nothing, so split("\\|", 2)[1] skips the head's first text.
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "|";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** Adds coin through TaskModel and returns the coin server's code. */
    private int addCoin(String member, int coin) throws Exception {
        TaskModel.AddCoinParams params = new TaskModel.AddCoinParams();
        params.memberid = member;
        params.searchId = "s-" + member;
        params.coin = coin;
        // The search id is derived from the member and the resource id from its hashCode, the same
        // scheme the incite manager uses.
        params.resourceId = params.searchId.hashCode();
        final int[] code = {0};
        new TaskModel().addInciteVideoCoin(params, new HttpLite.HttpCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody body) {
                code[0] = body.getCode();
            }
        });
        // The wait ends only once onSuccess stores a non-zero code; the idle then applies the
        // layout updates posted to the main thread.
        waitFor(() -> code[0] != 0);
        shadowOf(Looper.getMainLooper()).idle();
        return code[0];
    }

    @Test
    public void showsTodaysCoinsRefreshesAndFollowsEvents() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment host = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commit();
        // Executing pending transactions attaches the host fragment before TaskCenterLayout is
        // built with it.
        activity.getSupportFragmentManager().executePendingTransactions();
        Bundle args = new Bundle();
        args.putInt("coin_type", 1);
        TaskCenterLayout layout = new TaskCenterLayout(activity, args, host);
        activity.setContentView(layout);
        shadowOf(Looper.getMainLooper()).idle();
        View head = layout.getChildAt(0);
        final boolean[] refreshed = {false};
        layout.refresh(activity, () -> refreshed[0] = true);
        // The wait needs both the refresh callback and the head text, since the head fills in
        // after the data loads.
        waitFor(() -> refreshed[0] && text(head).startsWith("看视频"));
        assertEquals("看视频、装应用，赚金币|今日任务金币 42|", text(head)); // 7 today, x6
        // The task rows load after the head, so they are polled separately.
        waitFor(() -> text(layout).contains("Weather Now  +120金币"));
        assertTrue(text(layout).contains("Puzzle Town  +60金币"));

        // 11: coins added for a task; a repeat adds nothing
        assertEquals(1, addCoin("m-tc", 5));
        // The 5 added coins join today's sum: (7 + 5) × 6 = 72.
        assertEquals("今日任务金币 72|", text(head).split("\\|", 2)[1]);
        assertEquals(2, addCoin("m-tc", 5));
        assertEquals("今日任务金币 72|", text(head).split("\\|", 2)[1]);
        // Three tasks are stored, the two seeded plus the new one, so the repeat stored nothing.
        assertEquals(3, TaskModel.loadDoneTasksFromLocal().size());
        List<StandInServer.Request> adds = server.requests("coin.adsdk.example", "/coin/add");
        assertTrue(adds.get(0).query.contains("memberid=m-tc") && adds.get(0).query.contains("coin=5"));

        // 19: a dot on tab 1, unless the news came from InciteADActivity
        ViewGroup tabPage = (ViewGroup) layout.getChildAt(1);
        // The dot is reached by child indexes, so this path depends on the tab page's view order.
        View dot = ((ViewGroup) ((ViewGroup) tabPage.getChildAt(0)).getChildAt(1)).getChildAt(1);
        EventBus.get().post(new EventMsg(19, "InciteADActivity"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, dot.getVisibility());
        EventBus.get().post(new EventMsg(19, "AppStore"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, dot.getVisibility());

        // 17: the tab page leaves the BELOW rule and sits at the head's height by translation
        int bannerHeight = head.getHeight();
        assertTrue(bannerHeight > 0);
        assertEquals(bannerHeight, tabPage.getTop());
        EventBus.get().post(new EventMsg(17, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, tabPage.getTop());
        // After event 17 the top is 0, and translation alone keeps the page's Y at the head's
        // height.
        assertEquals(bannerHeight, (int) tabPage.getY());
    }

    @Test
    public void withoutHostOrArgsOnlyTheHeadShowsTheRawSum() throws Exception {
        // Without host or args only the head is built, so the layout has one child.
        TaskCenterLayout layout = new TaskCenterLayout(app);
        assertEquals(1, layout.getChildCount());
        layout.refresh(app, null);
        assertEquals("今日任务金币 7|", text(layout.getChildAt(0)).split("\\|", 2)[1]);
        // Events 17 and 19 must be handled without a tab page or dot present.
        layout.update(null, new EventMsg(17, null));
        layout.update(null, new EventMsg(19, "AppStore"));
    }
}
