package com.elvenor.advlib.__remote__.ui.incite;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.clicache.universe.UniBundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's tasks: coins are added on the host app's coin server, and each task whose coins were
 * added is kept on the device as a done task.
 */
public class TaskModel {

    public static final String ADD_COIN_URL = "https://coin.adsdk.example/coin/add";
    private static final String KEY_DONE_TASKS = "incite_done_tasks";

    public static class AddCoinParams {
        public String memberid;
        public String searchId;
        public int coin;
        /** The coins the user is shown, e.g. six times coin. */
        public int new_coin;
        public int resourceType;
        public int moduleId;
        public int resourceId;
    }

    /**
     * The done tasks, oldest first; empty when there are none.
     */
    @SuppressWarnings("unchecked")
    public static List<MyTask> loadDoneTasksFromLocal() {
        Object tasks = UniBundle.getObject(KEY_DONE_TASKS);
        return tasks instanceof List ? (List<MyTask>) tasks : new ArrayList<MyTask>();
    }

    /**
     * Asks the coin server to add params.coin for the member's resource. When it is added (code 1),
     * the task is stored as done and event 11 is posted with it; then cb gets the answer.
     */
    public void addInciteVideoCoin(final AddCoinParams params, final HttpLite.HttpCallback<ResponseBody> cb) {
        HttpLite.get().doGet(ADD_COIN_URL, new ICliUtils.MapFactory<String, String>()
                .append("memberid", params.memberid)
                .append("search_id", params.searchId)
                .append("coin", String.valueOf(params.coin))
                .append("resource_type", String.valueOf(params.resourceType))
                .append("module_id", String.valueOf(params.moduleId))
                .append("resource_id", String.valueOf(params.resourceId))
                .getMap(), new HttpLite.HttpCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody body) {
                if (body != null && body.getCode() == 1) {
                    MyTask task = new MyTask(params.coin, System.currentTimeMillis(), true);
                    List<MyTask> tasks = loadDoneTasksFromLocal();
                    tasks.add(task);
                    UniBundle.putObject(KEY_DONE_TASKS, tasks);
                    EventBus.get().post(new EventMsg(11, task));
                }
                cb.onSuccess(body);
            }

            @Override
            public void onFail(Exception e) {
                cb.onFail(e);
            }
        });
    }
}
