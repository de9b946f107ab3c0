/*
 * Drives the bottom panel of an incentive video ad as a series of JSON-template pages, each one
 * replacing the last inside the same InflateView. startInflate shows page one, the player's start
 * callback swaps in page two, the end of its countdown brings page three, and clicks on page three
 * lead to the H5 detail or to page four. Each template id is chosen from the ad's reward type and
 * interaction type. Coin grants go through the static addCoin, whose result comes back through an
 * InciteMap callback keyed by search id and selects a success or failure finish page. The instance
 * also listens on EventBus for a message carrying a package name.
 */
package com.elvenor.advlib.__remote__.ui.banner.json2view.inflate;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.PlayerDeck;
import com.elvenor.advlib.__remote__.ui.banner.json2view.Paser;
import com.elvenor.advlib.__remote__.ui.banner.json2view.cache.JsonCache;
import com.elvenor.advlib.__remote__.ui.banner.json2view.eventlistener.ClickEvent;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.utils.IdPaser;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.IView;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.overrideview.CountdownView;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.overrideview.DownloadBar2;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.overrideview.InflateView;
import com.elvenor.advlib.__remote__.ui.incite.AddCoinToast;
import com.elvenor.advlib.__remote__.ui.incite.EventBus;
import com.elvenor.advlib.__remote__.ui.incite.EventMsg;
import com.elvenor.advlib.__remote__.ui.incite.HttpLite;
import com.elvenor.advlib.__remote__.ui.incite.ResponseBody;
import com.elvenor.advlib.__remote__.ui.incite.TaskModel;
import com.elvenor.advlib.__remote__.ui.incite.ToastUtils;
import com.elvenor.advlib.__remote__.ui.incite.video.InciteVideoReportHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class InciteVideoInflateManager implements InflateManager , Observer {

    private Context context;
    private IView iView;

    private PlayerDeck playerDeck;
    /**
     * Interaction type and reward type are only read in startInflate; until then both are 0, so
     * any page built earlier takes the else branches of every template choice.
     */
    private int mActionType;
    private int mRewardType;
    /**
     * Set by the first play-end, so repeated end callbacks grant coins at most once per instance.
     */
    private boolean isPlayEnd;
    /**
     * Keeps page two from being inflated again if playback starts a second time.
     */
    private boolean isShowSecondView;
    /**
     * True only when startInflate found a stored coin result; it stops a later play start from
     * replacing the finish page with page two.
     */
    private boolean isAddCoin;

    public InciteVideoInflateManager(Context context , IView iView){
        this.context = context;
        this.iView = iView;

        findPlayerDeck();
        View view = iView.getView();

        // The EventBus subscription starts here and is dropped when the host view detaches from
        // its window; the listener then removes itself, so this cleanup runs once.
        EventBus.get().register(this);

        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                EventBus.get().unRegister(InciteVideoInflateManager.this);
                view.removeOnAttachStateChangeListener(this);
            }
        });
    }

    /**
     * Finds the view described as playerDeck2, searching from the root IView, and hooks its play
     * callbacks; if the root or the player is missing, playback never changes pages and play-end
     * never grants coins.
     */
    private void findPlayerDeck(){
        IView rootView = IdPaser.getRootIView(iView);
        if (rootView != null){
            playerDeck = (PlayerDeck) IdPaser.getViewByIdDesc("playerDeck2" , rootView);
            Log.i("findPlayerDeck" , "playerDeck = " + playerDeck);
            if (playerDeck != null) {
                playerDeck.setVideoPlayListener(new PlayerDeck.VideoPlayListener() {
                    @Override
                    public void onPlayEnd() {
                        playEnd();
                    }

                    @Override
                    public void onPlayStart() {
                        if (!isAddCoin) {
                            showSecondView();
                        }
                    }
                });
            }
        }
    }

    /**
     * Only reward type 1 pays out when playback completes; reward type 2 pays out on the detail
     * click in page three instead.
     */
    private void playEnd(){
        if (!isPlayEnd){
            isPlayEnd = true;
            if (mRewardType == 1){
                addCoin(iView.getAdsObject());
            }
        }
    }

    /**
     * Page one ids: reward type 1 gives ...101 for interaction type 1 and ...201 otherwise, and
     * any other reward type gives ...11 or ...21; reward_type defaults to 0. If no cached JSON
     * exists for the id, nothing is shown and no result callback is registered.
     */
    @Override
    public void startInflate() {
        mActionType = iView.getAdsObject().getInteractionType();
        mRewardType = iView.getAdsObject().getStash("reward_type",0);

        //展示第一页
        String templeteId;
        if (mRewardType == 1){
            if (mActionType == 1){
                templeteId = "insitevideobottomview101";
            }else {
                templeteId = "insitevideobottomview201";
            }
        }else {
            if (mActionType == 1){
                templeteId = "insitevideobottomview11";
            }else {
                templeteId = "insitevideobottomview21";
            }
        }

        String json = JsonCache.hasLocalJson(templeteId,2);

        if (!TextUtils.isEmpty(json)) {
            //已有加金币结果时直接展示结果页，否则注册结果回调
            InciteMap.AddCoinMessage message = InciteMap.getCallback(iView.getAdsObject().getSearchID());
            // When a result is already stored for this search id, the finish page is shown instead
            // of page one, and isAddCoin stops page two from covering it.
            if (message != null && message.getSuccess() != null){
                if (message.getSuccess() != null){
                    isAddCoin = true;
                    showAddCoinFinish(message.getSuccess() == 1);
                    return;
                }
            }else {
                // Otherwise a callback is registered under the search id; after delegating to the
                // base callback, it replaces whichever page is showing with the matching finish
                // page.
                InciteMap.addCallback(iView.getAdsObject().getSearchID(), new InciteMap.AddCoinMessage() {
                    @Override
                    public void callback(boolean isSuccess) {
                        Log.i("InciteMap" , "callback被调用");
                        super.callback(isSuccess);
                        showAddCoinFinish(isSuccess);
                    }
                });
            }
            // Page one has no click listeners; its view replaces every child of the host, which is
            // cast to InflateView, so the host view must be one.
            Paser paser = new Paser(context, iView.getAdsObject(), new HashMap<String, View.OnClickListener>());
            View second = paser.json2view(json);
            View parent = iView.getView();
            InflateView infView = (InflateView) parent;
            infView.removeAllViews();
            infView.addView(second);
        }
    }

    private void showSecondView(){
        //展示第二页
        if (isShowSecondView) return;
        isShowSecondView = true;
        String templateId;
        // Page two ids follow the same table as page one, with ...102, ...202, ...12 and ...22.
        if (mRewardType == 1){
            if (mActionType == 1){
                templateId = "insitevideobottomview102";
            }else {
                templateId = "insitevideobottomview202";
            }
        }else {
            if (mActionType == 1){
                templateId = "insitevideobottomview12";
            }else {
                templateId = "insitevideobottomview22";
            }
        }
        String json = JsonCache.hasLocalJson(templateId, 2);

        if (!TextUtils.isEmpty(json)) {
            Paser paser = new Paser(context, iView.getAdsObject(), new HashMap<String, View.OnClickListener>());
            View second = paser.json2view(json);
            View parent = iView.getView();
            final InflateView infView = (InflateView) parent;
            infView.removeAllViews();
            infView.addView(second);


            // The countdown lookup is posted so it runs after the new view has been added; when
            // the countdown ends, page three is shown. A template without a countdown view stays
            // on page two.
            second.post(new Runnable() {
                @Override
                public void run() {
                    CountdownView countdown = (CountdownView) paser.getViewById("countdown");
                    if (countdown != null){
                        countdown.setListener(new CountdownView.OnCountDownEndListener() {
                            @Override
                            public void onEnd() {
                                showThridView();

                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Page three depends only on interaction type, giving ...13 for type 1 and ...23 otherwise;
     * its template binds listeners by the names download and incite_video_detail.
     */
    private void showThridView(){

        String absoluteViewId;
        if (mActionType == 1){
            absoluteViewId = "insitevideobottomview13";
        }else {
            absoluteViewId = "insitevideobottomview23";
        }
        String json = JsonCache.hasLocalJson(absoluteViewId, 2);

        if (!TextUtils.isEmpty(json)) {
            Map<String, View.OnClickListener> clickListeners = new HashMap<>();
            //下载监听
            View.OnClickListener download = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFourView();
                }
            };
            //跳转到内容详情页监听
            clickListeners.put("download", download);
            View.OnClickListener jumpDetail = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClickEvent.JumpH5 jumpH5 = new ClickEvent.JumpH5(context , iView);
                    jumpH5.onClick(view);

                    // With reward type 2 the coin request is sent after the H5 jump, and each
                    // click on the detail element sends a new addCoin request.
                    if (mRewardType == 2){
                        addCoin(iView.getAdsObject());
                    }
                }
            };
            clickListeners.put("incite_video_detail", jumpDetail);

            Paser paser = new Paser(context, iView.getAdsObject(), clickListeners);
            View second = paser.json2view(json);
            View parent = iView.getView();
            InflateView infView = (InflateView) parent;
            infView.removeAllViews();
            infView.addView(second);
        }
    }

    /**
     * Page four uses one fixed template and, in a posted task after insertion, clicks the download
     * bar's trigger in code so the download starts without another tap; nothing happens if the
     * template has no download bar.
     */
    private void showFourView(){

        String json = JsonCache.hasLocalJson("insitevideobottomview24", 2);

        if (!TextUtils.isEmpty(json)) {

            Paser paser = new Paser(context, iView.getAdsObject(), new HashMap<String, View.OnClickListener>());
            View second = paser.json2view(json);
            View parent = iView.getView();
            InflateView infView = (InflateView) parent;
            infView.removeAllViews();
            infView.addView(second);

            second.post(new Runnable() {
                @Override
                public void run() {
                    DownloadBar2 downloadBar2 = paser.getDownloadBar();
                    if (downloadBar2 != null){
                        Log.i("showFourView" , "downloadBar2 = " + downloadBar2);
                        downloadBar2.getDownloadTrigger().performTriggerClick();
                    }
                }
            });
        }
    }

    private void showFifthView(){
        Map<String , View.OnClickListener> clickListeners = new HashMap<>();
        //打开应用
        View.OnClickListener openApp = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String packageName = iView.getAdsObject().getPackageName();
                if (!TextUtils.isEmpty(packageName)) {
                    ICliUtils.startActivity(context, packageName);
                }
            }
        };
        clickListeners.put("openApp" , openApp);

        String absoluteViewId = "insitevideobottomview25";
        String json = JsonCache.hasLocalJson(absoluteViewId, 2);

        if (!TextUtils.isEmpty(json)) {
            Paser paser = new Paser(context, iView.getAdsObject(), clickListeners);
            View second = paser.json2view(json);
            View parent = iView.getView();
            InflateView infView = (InflateView) parent;
            infView.removeAllViews();
            infView.addView(second);
        }
    }

    /**
     * Finish pages are read with cache argument 0, while the other pages use 2. Their openApp
     * listener launches the ad's package only when the package name is non-empty.
     */
    private void showPlayFinish(String absoluteViewId){
        String json = JsonCache.hasLocalJson(absoluteViewId, 0);

        if (!TextUtils.isEmpty(json)) {
            Map<String , View.OnClickListener> clickListeners = new HashMap<>();
            //打开应用
            View.OnClickListener openApp = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String packageName = iView.getAdsObject().getPackageName();
                    if (!TextUtils.isEmpty(packageName)) {
                        ICliUtils.startActivity(context, packageName);
                    }
                }
            };
            clickListeners.put("openApp" , openApp);

            Paser paser = new Paser(context, iView.getAdsObject(), clickListeners);
            View second = paser.json2view(json);
            View parent = iView.getView();
            InflateView infView = (InflateView) parent;
            infView.removeAllViews();
            infView.addView(second);
        }
    }

    /**
     * The finish template is chosen from the result, the reward type and the interaction type. For
     * example, success with reward type 1 and interaction type 2 gives ...203, and failure with
     * reward type 0 and interaction type 1 gives ...15.
     */
    private void showAddCoinFinish(boolean isSuccess){
        String templeteId;
        if (isSuccess){
            if (mRewardType == 1){
                if (mActionType == 1){
                    templeteId = "insitevideobottomview103";
                }else {
                    templeteId = "insitevideobottomview203";
                }
            }else {
                if (mActionType == 1){
                    templeteId = "insitevideobottomview14";
                }else {
                    templeteId = "insitevideobottomview25";
                }
            }
        }else {
            if (mRewardType == 1){
                if (mActionType == 1){
                    templeteId = "insitevideobottomview104";
                }else {
                    templeteId = "insitevideobottomview204";
                }
            }else {
                if (mActionType == 1){
                    templeteId = "insitevideobottomview15";
                }else {
                    templeteId = "insitevideobottomview26";
                }
            }

        }

        showPlayFinish(templeteId);
    }

    /**
     * Only message code 23 is handled; its obj is a package name, and a coin grant is requested
     * when it equals this ad's package. The cast requires every notification to carry an EventMsg.
     */
    @Override
    public void update(Observable observable, Object o) {
        EventMsg msg = (EventMsg) o;
        switch (msg.what){
            case 23:
                String packageName = (String) msg.obj;
                AdsObject adsObject = iView.getAdsObject();
                if (adsObject.getPackageName().equals(packageName)){
                    addCoin(adsObject);
                }
                break;
        }
    }

    /**
     * Static, so page listeners and the playback path share it without needing state. It builds
     * the request from the ad and reports the outcome through toasts, report events and the
     * InciteMap callback for the same search id.
     */
    public static void addCoin(final AdsObject adsObject){
        final TaskModel.AddCoinParams params = new TaskModel.AddCoinParams();
        final String searchId = adsObject.getSearchID();
        params.memberid = adsObject.getStash("memberid", "");
        params.searchId = searchId;
        int coin = adsObject.native_material.coin;
        params.coin = coin;
        // The reward sent and displayed is six times the material's coin value: coin 10 gives
        // new_coin 60, which the success toast shows.
        params.new_coin = coin * 6;
        params.resourceType = 7;
        params.moduleId = 3;
        // The resource id is the String hash of the search id, so one search id always maps to the
        // same resource id.
        params.resourceId = searchId.hashCode();

        // Every report from this request carries opt_play_type 1, and the application context is
        // used for toasts and reports rather than the ad view's context.
        final Map<String, Object> reportExt = new ICliUtils.MapFactory<String, Object>().append("opt_play_type", 1).getMap();
        final Context context = ICliUtils.ContextUtil.getAppContext();
        TaskModel taskModel = new TaskModel();
        taskModel.addInciteVideoCoin(params, new HttpLite.HttpCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody body) {
                // Code 1 is success, 2 a repeat claim, 5 the daily limit, and any other code a
                // failure, each with its own toast and report event. A null body shows no toast
                // and sends no report, but still counts as a failure.
                boolean isSuccess = false;
                if (body != null) {
                    int code = body.getCode();
                    if (code == 1) {
                        isSuccess = true;
                        new AddCoinToast(context).show(params.new_coin);
                        InciteVideoReportHelper.reportEvent(context, adsObject, "ADD_COIN_SUCCESS", reportExt);
                    } else if (code == 2) {
                        ToastUtils.showShort(context, "不能重复领取金币");
                        InciteVideoReportHelper.reportEvent(context, adsObject, "ADD_COIN_REPEAT", reportExt);
                    } else if (code == 5) {
                        ToastUtils.showLong(context, "今日次数用尽，请明天再来吧");
                        InciteVideoReportHelper.reportEvent(context, adsObject, "ADD_COIN_LIMIT", reportExt);
                    } else {
                        InciteVideoReportHelper.reportEvent(context, adsObject, "ADD_COIN_FAIL", reportExt);
                        ToastUtils.showShort(context, "加金币失败");
                    }
                }
                // The callback is looked up when the response arrives, so only a page that
                // registered before then is told the result.
                InciteMap.AddCoinMessage message = InciteMap.getCallback(adsObject.getSearchID());
                if (message != null) {
                    message.callback(isSuccess);
                }
            }

            @Override
            public void onFail(final Exception e) {
                // A request failure notifies the callback with false, which shows the failure
                // finish page, then reports ADD_COIN_FAIL and shows the failure toast.
                super.onFail(e);
                InciteMap.AddCoinMessage message = InciteMap.getCallback(adsObject.getSearchID());
                if (message != null) {
                    message.callback(false);
                }
                InciteVideoReportHelper.reportEvent(context, adsObject, "ADD_COIN_FAIL", reportExt);
                ToastUtils.showShort(context, "加金币失败");
            }
        });
    }
}
