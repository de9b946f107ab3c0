/*
 * Plays ad video in a view, sending remote paths through one static video cache shared by all
 * instances, taking or dropping audio focus around start and stop, and reporting playback to the
 * ad backend. When the first frame renders, StartsTicking starts a runnable that reposts itself
 * each second on the view's queue. Each pass samples the position, detects stalls, sends one
 * progress report per whole second, and stops playback once the known duration is reached. The
 * AdsObject given at construction drives the duration, the report content and the autoplay rules;
 * without one, the reports that read the ad are skipped and duration stays -1 unless overridden.
 * Visibility and attach callbacks start autoplay, report play time and notify the optional splash
 * callback. stopPlayback clears the ticker flag so the next session can start a fresh ticker.
 */
package com.elvenor.advlib.__remote__.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.core.clicache.videocache.CPCVideoCache;
import com.elvenor.advlib.__remote__.core.clicache.videocache.VideoCache;
import com.elvenor.advlib.__remote__.core.coreutils.LogMan;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;
import com.elvenor.advlib.__remote__.core.proto.request.Request;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.core.proto.throwable.NoSuchMaterialException;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.utils.ReportHelper;
import com.elvenor.advlib.__remote__.ui.elements.MutedVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MPlayerView extends MutedVideoView {


    /**
     * onDurationElapsed comes from the completion callback and onVideoStalled from the ticker,
     * once per stall. onVideoBeginPlaying comes from start() and again when the first frame
     * renders on API 17+, so a listener can receive it twice for one start.
     */
    public interface MPlayerViewEventListener {
        public void onDurationElapsed(MPlayerView caller);
        public void onVideoStalled(MPlayerView caller);
        public void onVideoBeginPlaying(MPlayerView caller);
    }


    /**
     * Values sent as opt_pageType; reportStartPlay picks the detail or list value by whether the
     * ad sits in a landing page.
     */
    public final static String VIDEO_PAGE_TYPE_DETAIL = "LandPage";
    public final static String VIDEO_PAGE_TYPE_LIST = "List";
    public final static String VIDEO_PAGE_TYPE_DETAIL_BOTTOM = "detail_bottom";
    /**
     * These report keys go into the op1 field of a video event sent through reportEvent.
     */
    public final static String REPORT_VIDEO_BLANK_CLICK = "REPORT_VIDEO_BLANK_CLICK"; // 空白区域点击
    public final static String REPORT_VIDEO_CLICK_LOGO = "REPORT_VIDEO_CLICK_LOGO"; // logo点击
    public final static String REPORT_VIDEO_PLAY_TIME = "REPORT_VIDEO_PLAY_TIME"; // 播放时长
    public final static String REPORT_VIDEO_START_PLAY = "REPORT_VIDEO_START_PLAY"; // 开始播放
    public final static String REPORT_VIDEO_DETAIL_BOTTOM_SHOW = "REPORT_VIDEO_DETAIL_BOTTOM_SHOW"; // 详情底部区域展示
    public final static String REPORT_VIDEO_DETAIL_BOTTOM_CLICK = "REPORT_VIDEO_DETAIL_BOTTOM_CLICK"; // 详情底部区域点击
    public final static String REPORT_VIDEO_CLICK_LIKE = "REPORT_VIDEO_CLICK_LIKE"; // 点赞点击
    public final static String REPORT_VIDEO_SHOW_POPUPWINDOW = "REPORT_VIDEO_SHOW_POPUPWINDOW"; // 展示更多
    public final static String REPORT_VIDEO_CLOSE_POPUPWINDOW = "REPORT_VIDEO_CLOSE_POPUPWINDOW"; // 关闭更多
    public final static String REPORT_VIDEO_CLICK_POPUPWINDOW = "REPORT_VIDEO_CLICK_POPUPWINDOW"; // 点击更多
    public final static String REPORT_VIDEO_CLICK_REPLAY = "REPORT_VIDEO_CLICK_REPLAY"; // 点击重播
    public final static String REPORT_VIDEO_PREPARE_TIME = "REPORT_VIDEO_PREPARE_TIME"; // 准备时长

    public final static String REPORT_VIDEO_ENDVIEW_SHOW = "REPORT_VIDEO_ENDVIEW_SHOW"; // 结束页展示
    public final static String REPORT_VIDEO_ENDVIEW_ACTION_CLICK = "REPORT_VIDEO_ENDVIEW_ACTION_CLICK"; // 结束页行动点相关点击
    public final static String REPORT_VIDEO_ENDVIEW_REPLAY_CLICK = "REPORT_VIDEO_ENDVIEW_REPLAY_CLICK"; // 结束页重新播放点击


    /**
     * Last position in milliseconds at which the ticker saw playback advance; it keeps its old
     * value during a stall, and startTick does not reset it.
     */
    private int mFloatChamber = 0 ;
    /**
     * Play type passed to the progress, pause, start and completion reports. start(int) overwrites
     * it, and 2 applies until then.
     */
    private int mVideoPlayType = 2;

    public int getFloatChamber() {
        return mFloatChamber;
    }

    private AdsObject mAdsObject = null;
    /**
     * True between detach and the next attach, and after finalize; while it is true the ticker
     * does not force a stop when the duration elapses.
     */
    private boolean isPlayerDetach = false;
    /**
     * Expected length in milliseconds, compared directly with getCurrentPosition; -1 disables the
     * duration stop. MPlayerInit multiplies the material's duration by 1000, so 15 becomes 15000,
     * and reports send duration / 1000.
     */
    private long duration = -1;
    /**
     * Set by startTick and cleared only by stopPlayback; the ticker runnable does nothing and
     * stops reposting once it reads false.
     */
    private boolean tickeralive = false;

    /**
     * Holds the caller's path before any cache rewrite. Error recovery reloads it directly, while
     * reanimate passes it back through setVideoPath and so through the cache check again.
     */
    private String mVideoPath = null; // plain text, non formatted!
    private String mLocalPath = null;

    public boolean isAutoPlay = true; // 属性设定是否自动播放，默认自动播放（提供给三方控制使用）


    /**
     * Whole seconds already reported in the current ticker session; startTick clears it, so each
     * second is sent at most once per session.
     */
    ArrayList<Integer> dedup = new ArrayList<>();
    /**
     * True while the position has not advanced between two ticks, so onVideoStalled fires once per
     * stall rather than every second.
     */
    boolean STALL_SET = false;

    private MPlayerViewEventListener mListener = null;
    private AudioManager mAudioManager;
    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener;


    public void setMPlayerViewEventListener(MPlayerViewEventListener listener) {
        this.mListener = listener;
    }

    public void removeMPlayerViewEventListener() {
        this.mListener = null;
    }

    /**
     * The playing listener receives positions only for the first seconds; the finish listener
     * fires when a tick lands in the duration's final whole second.
     */
    PlayerDeck.OnVideoPlayingListener onVideoPlayingListener;
    PlayerDeck.OnVideoFinishListener onVideoFinishListener;

    public void setOnVideoPlayingListener(PlayerDeck.OnVideoPlayingListener onVideoPlayingListener){
        this.onVideoPlayingListener = onVideoPlayingListener;
    }

    public void setOnVideoFinishListener(PlayerDeck.OnVideoFinishListener onVideoFinishListener){
        this.onVideoFinishListener = onVideoFinishListener;
    }

    private void callBackVideoPosition(long position){
        if (onVideoPlayingListener != null){
            onVideoPlayingListener.onPlaying(position);
        }
    }

    /**
     * Every constructor sets up the shared cache with the application context before MPlayerInit
     * runs.
     */
    public MPlayerView(Context context) {
        super(context);

        setupVCache(getContext().getApplicationContext());
        MPlayerInit();

    }

    public MPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupVCache(getContext().getApplicationContext());
        MPlayerInit();

    }

    public MPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupVCache(getContext().getApplicationContext());
        MPlayerInit();
    }

    public MPlayerView(Context context, AdsObject adb) {
        super(context);

        setupVCache(getContext().getApplicationContext());
        // The ad must be assigned before MPlayerInit, which reads it for the duration and hands it
        // to VideoReportHelper; with the order swapped, duration would stay -1 and the helper
        // would get null.
        mAdsObject = adb;
        MPlayerInit();

    }

    /**
     * Positions in milliseconds sampled by the ticker: prePos is the previous tick's value and
     * curPos the current one; startTick zeroes both.
     */
    int prePos;
    int curPos;

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Rect r = new Rect();
        // getLocalVisibleRect is false when no part of the view is on screen; only then is an ad's
        // play time reported on detach.
        if (!this.getLocalVisibleRect(r) && mAdsObject != null) {
            reportPlayTime(getContext(), mAdsObject);
        }
        // With the view marked detached, a running ticker will not call stopPlayback on it when
        // the duration elapses.
        this.isPlayerDetach = true;
        abandonAudioFocus();
        if (splashImageCallback != null) {
            splashImageCallback.onStop();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isPlayerDetach = false;
    }

    /**
     * changedView may be this view or an ancestor. VISIBLE starts playback with type 1 when
     * nothing is playing and the autoplay rules allow it. GONE is narrowed to INVISIBLE on this
     * view, and INVISIBLE reports the play time so far. Exceptions are reported rather than
     * thrown.
     */
    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {

        try {

            Log.i("anthony", "onVisibilityChanged, view=" + changedView + "visibility=" + (visibility == VISIBLE?"VISIBLE":(visibility==INVISIBLE?"INVISIBLE":visibility) + " " + this));
            if (visibility == VISIBLE) {


                if (!this.isPlaying()) {
                    new Request.Network(this.getContext());
                    Log.i("cpc_sdk_msg", "mplayerview autostart = " + isAutoPlay());
                    if (this.isAutoPlay()) {
                        this.start(1);
                    }
                }
                // Turns this view visible again after an INVISIBLE, such as one set below for a
                // GONE.
                if(getVisibility() == INVISIBLE ){
                    setVisibility(VISIBLE);
                }
            }else if (visibility == View.GONE){
                // When this changes the view's own visibility, the callback runs again with
                // INVISIBLE, which then reports play time.
                setVisibility(INVISIBLE);
            }

            if (visibility == INVISIBLE && mAdsObject != null) {
                reportPlayTime(getContext(), mAdsObject);
            }
        } catch (Exception e) {

            e.printStackTrace();
            BugMan.AsyncReportException(this, e.getMessage(), e);
        }
    }

    /**
     * True only when three things hold: there is no ad or PlayerDeck allows autostart for it, the
     * public isAutoPlay flag is set, and there is no ad or the ad does not leave video control to
     * the app. With no ad, only the flag decides.
     */
    private boolean isAutoPlay() {
        return (mAdsObject == null || PlayerDeck.shouldVideoAutoStart(this.getContext(), mAdsObject)) && this.isAutoPlay && (mAdsObject == null || !mAdsObject.isEnableAppControlVideo());
    }

    /**
     * One cache serves every instance; the lock serialises setup across the constructors on any
     * thread.
     */
    private static final Object vcacheObjectLock = new Object();
    private static VideoCache vcache = null;

    private static void _setupVCacheImpl(Context c) {

        vcache = CPCVideoCache.getInstance(c);

    }

    /**
     * Creates the cache on first use, and replaces it when its status reads -1, terminating the
     * old one first. Any exception, including a null instance from the factory, leaves vcache
     * null, and setVideoPath then plays remote paths directly.
     */
    public static void setupVCache(Context ctx) {

        synchronized (vcacheObjectLock) {
            try
            {
                if (vcache == null) {
                    _setupVCacheImpl(ctx);
                }
                if (vcache.getCliCashStatus() == -1)
                {
                    vcache.terminate();
                    _setupVCacheImpl(ctx);
                }
            }
            catch (Exception e)
            {
                Log.i("MPlayerView", "Cannot prepare VCache, give up vcache initialization.");
                vcache = null;
            }
        }
    }

    /**
     * Returns null when setup failed or has not run.
     */
    public static VideoCache getVcacheRef() {
        return vcache;
    }

    private VideoReportHelper mVideoReporter;
    private static final String mTargetSubDir = "aiclk_video";

    /**
     * Creates the audio objects, builds the report helper around the current ad (possibly null)
     * and derives the duration, then installs the error, completion and info listeners. A missing
     * material leaves duration at -1.
     */
    private void MPlayerInit() {
        initAudioManager();
        mVideoReporter = new VideoReportHelper(this.mAdsObject);
        if (mAdsObject != null) {
            try {
                duration = mAdsObject.getNativeMaterial().duration * 1000;
            } catch (NoSuchMaterialException e) {
                e.printStackTrace();
            }
        }

        // Reports each playback error with its what and extra codes. An unknown error carrying the
        // system extra reloads mVideoPath without the cache rewrite and restarts with play type 1.
        // Returning true marks the error as handled in every branch.
        this.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                try {
                    Log.e("MPlayerView", "Receive error what=" + String.valueOf(what) + ", extra=" + String.valueOf(extra));

                    Map<String, String> data = new ICliUtils.MapFactory<String, String>().append("op1", "SYS_PLAYBACK_ERROR").append("op2", "what=" + what + ", extra=" + extra).getMap();
                    // Material type 15 is tagged incite_video and everything else lpload. If
                    // reading the material throws, the catch reports the exception and this report
                    // is not sent.
                    if (mAdsObject != null && mAdsObject.getNativeMaterial().type == 15) {
                        data.put("t", "incite_video");
                    } else {
                        data.put("t", "lpload");
                    }
                    NetUtils.AsyncRcvReport(getContext(), mAdsObject, data);

                    if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MediaPlayer.MEDIA_ERROR_SYSTEM) {
                        // System error: reload the source and restart playback
                        MPlayerView.super.setVideoPath(mVideoPath);

                        // resume session
                        start(1);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    BugMan.AsyncReportException(this, e);
                }

                return true;
            }
        });

        this.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {

                Log.i("MPlayerView", "visibility=" + String.valueOf(visibility));
            }
        });

        this.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (splashImageCallback != null) {
                    splashImageCallback.onFinish();
                }
                // Completion sends the total seconds with getType(), so a completed replay reports
                // type 3 and one after resume() reports type 2.
                mVideoReporter.reportComplete((int) (duration / 1000) , getType(), mVideoPlayType);
                if (mListener != null) {
                    mListener.onDurationElapsed(MPlayerView.this);
                }
            }
        });

        // MEDIA_INFO_VIDEO_RENDERING_START exists from API 17 on, so below that this listener is
        // never installed and ticking is not started from here. setSplashImage installs its own
        // info listener, which repeats these calls.
        if (Build.VERSION.SDK_INT >= 17) {
            this.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {

                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        if (mListener != null) {
                            mListener.onVideoBeginPlaying(MPlayerView.this);
                        }

                        // 视频must time!
                        StartsTicking();
                    }
                    return false;
                }
            });
        }

    }


    // ------------- Splash Screen -------------
    private static final int SPLASH_SCR_DPMS = 0;
    private static final int SPLASH_SCR_USER_DEFINE = 1;

    /**
     * Main-thread handler that applies splash backgrounds to the MPlayerView carried in msg.obj.
     * DPMS clears any background. USER_DEFINE shows mBackgroundSplash when no background is shown,
     * and clears the background if no splash was set. Messages without a view, or on API 16 and
     * below, are only logged.
     */
    private static Handler eventChoice = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if (msg.obj != null && Build.VERSION.SDK_INT > 16) {
                MPlayerView caller = (MPlayerView) msg.obj;

                switch (msg.what) {

                    case SPLASH_SCR_DPMS:
                        if (caller.getBackground() != null)
                            caller.setBackground(null);
                        break;

                    case SPLASH_SCR_USER_DEFINE:
                        if (caller.mBackgroundSplash != null) {
                            if (caller.getBackground() == null)
                                caller.setBackground(caller.mBackgroundSplash);
                        } else {
                            Log.e("MPlayerView", "mBackgroundSplash did not set -- fallback to DPMS");
                            caller.setBackground(null);
                        }
                        break;
                }
            } else {
                Log.e("MPlayerView", "Should not gives an order without caller's reference!");
            }

            super.handleMessage(msg);
        }

    };

    // Intentionally a no-op
    private void AsyncSetBackground(MPlayerView caller, int scr_mode) {
    }

    /**
     * Splash drawable, kept so the info listener can show it again when the video reports it is
     * not playing; it stays null until setSplashImage(Bitmap) runs on API 17+.
     */
    public Drawable mBackgroundSplash = null;

    /**
     * Shows the bitmap as the background until the first frame renders. The info listener it
     * installs also fires the begin-playing callback and StartsTicking, in addition to clearing
     * and restoring the background. Below API 17 nothing happens.
     */
    public void setSplashImage(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT > 16) {

            Drawable bd = new BitmapDrawable(getContext().getResources(), bitmap);
            this.setBackground(bd);
            mBackgroundSplash = bd;

            this.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        MPlayerView.this.setBackground(null);
                        if (mListener != null) {
                            mListener.onVideoBeginPlaying(MPlayerView.this);
                        }
                        // 视频must time!
                        StartsTicking();
                    } else if (what == MediaPlayer.MEDIA_INFO_VIDEO_NOT_PLAYING) {
                        // Video not playing: show the splash image again
                        if (mBackgroundSplash != null) {
                            MPlayerView.this.setBackground(mBackgroundSplash);
                        }
                    }
                    return false;
                }
            });
        }


    }

    /**
     * Optional callback: onStart comes from start(), onFinish from completion or the ticker's
     * duration stop, and onStop from stopPlayback and from detach.
     */
    SplashImageCallback splashImageCallback;

    public void setSplashImage(SplashImageCallback callback) {
        this.splashImageCallback = callback;
    }

    public interface SplashImageCallback {
        public void onStart();

        public void onFinish();

        public void onStop();
    }

    /**
     * Null paths are ignored and leave the previous source in place. A remote path uses the
     * cache's proxy URL when the ad lacks experiment feature 321 and the cache status is 1.
     * Otherwise, as for local paths, the path is played as given.
     */
    @Override
    public void setVideoPath(String path) {

        if (path != null) {
            this.mVideoPath = path;

            if (path.startsWith("http") || path.startsWith("https")) {
                if ((mAdsObject == null || !mAdsObject.getExpFeature().contains("321"))
                        && vcache != null && vcache.getCliCashStatus() == 1) {
                    super.setVideoPath(vcache.getCacheBaseUrl(path));
                    return;
                }
                Log.e("MPlayerView", "VCache is not ready! give up.");

            }

            super.setVideoPath(path);

        }
    }

    /*
     * Override actual video duration by set
     * */
    public void setOverrideDuration(long dur) {
        // Takes milliseconds because the ticker compares it with getCurrentPosition: 20000 stops
        // playback at 20 s and reports 20 as the total. A running ticker picks up the new value on
        // its next pass.
        duration = dur;
    }

    /**
     * The start-play event of an ad is reported on every call, but only one ticker runs per
     * session (double-checked under this lock until stopPlayback() clears tickeralive).
     */
    public void StartsTicking() {
        if (mAdsObject != null) reportStartPlay(getContext(), mAdsObject);
        if (!tickeralive) {
            synchronized (this) {
                if (!tickeralive) {
                    startTick();
                } else {
                    Log.e("MPlayerView", "I won't start duplicate ticker in one session");
                }
            }
        } else {
            Log.e("MPlayerView", "I won't start duplicate ticker in one session");
        }
    }

    /**
     * Resets the stall flag, the sampled positions and the dedup list, reports prepare time and
     * sends position 0, then posts the sampling runnable. The runnable reposts itself every 1000
     * ms; the loop ends when tickeralive is false, when the duration is reached, or when an
     * exception escapes.
     */
    private void startTick() {
        tickeralive = true;
        STALL_SET = false;

        prePos = 0;
        curPos = 0;

        dedup.clear();

        if (mAdsObject != null) ReportHelper.reportVideoPrepareTime(this.getContext(), mAdsObject, true);

        callBackVideoPosition(0);
        post(new ICliUtils.SafeRunnable() {

            @Override
            public void Run() {

                try {
                    if (tickeralive) {

                        // Reading the position can throw IllegalStateException when the player is
                        // in a state that forbids it; the catch below then ends the loop without
                        // reposting.
                        curPos = getCurrentPosition();

                        // An advancing position means playback is running: 3400 after 2400 updates
                        // mFloatChamber and clears a pending stall. An equal or smaller value,
                        // such as 3400 twice or a seek back, counts as a stall, and so does a
                        // paused player.
                        if (curPos > prePos) {

                            mFloatChamber = curPos;
                            Log.i("mFloatChamber2", "" + mFloatChamber);
                            if (STALL_SET) {
                                STALL_SET = false;
                                if (mBackgroundSplash != null && Build.VERSION.SDK_INT > 16) {
                                    AsyncSetBackground(MPlayerView.this, SPLASH_SCR_DPMS);
                                }
                            }

                        } else {
                            if (!STALL_SET) {
                                Log.i("MPlayerView", "Stalled, draw splash");
                                STALL_SET = true;
                                if (mBackgroundSplash != null && Build.VERSION.SDK_INT > 16) {
                                    AsyncSetBackground(MPlayerView.this, SPLASH_SCR_USER_DEFINE);
                                }
                                // onVideoStalled fires only on the first stalled tick; later
                                // stalled ticks do nothing until the position advances again.
                                if (mListener != null) {
                                    mListener.onVideoStalled(MPlayerView.this);
                                }
                            }
                        }

                        prePos = curPos;

                        // Fires when the position falls in the same whole second as the duration.
                        // With duration 15500, a tick at 15100 gives 15 == 15 and notifies, while
                        // the loop keeps running until 15500 is reached.
                        if (curPos / 1000 == (duration / 1000) && curPos != 0) {
                            if (onVideoFinishListener != null) {
                                onVideoFinishListener.onFinish();
                            }
                        }

                        // Forces stopPlayback only while the view is attached and still playing,
                        // and that call also clears tickeralive. It then reports the final second
                        // if the loop never sent it (15 for duration 15000) and records the full
                        // length as play time. Returning without postDelayed ends the loop.
                        if (duration != -1 && curPos >= duration) {
                            Log.i("MPlayerView", "Duration (manually set) elapsed, stop ticking.");
                            if (isPlayerDetach == false && isPlaying()) {
                                stopPlayback();
                                if (splashImageCallback != null) {
                                    splashImageCallback.onFinish();
                                }
                            } else {
                                Log.i("MPlayerView", "Player already detach, won't enforce it stop");
                            }

                            if (mAdsObject != null && !dedup.contains((int) (duration / 1000))) {
                                mAdsObject.onScaleShowedReportURL((int) (duration / 1000));
                                mVideoReporter.reportNum((int) (duration / 1000), mVideoPlayType, (int) (duration / 1000));
                            }

                            if (mAdsObject != null) mAdsObject.setPlayTime(duration / 1000);
                            return;
                        } else {

                            /*
                             * 主要业务是记录播放时长，所以需要进行下述操作，一次在发生问题的时候，可以直接将问题缩小在播放所带来的问题
                             * */
                            if (mAdsObject != null) {
                                // The exposure report goes out on every tick, unlike the
                                // per-second reports below, which dedup filters.
                                mAdsObject.onVideoExposeReport(MPlayerView.this, mVideoPlayType);


                                // Whole seconds played: curPos 3400 gives 3. Positions up to 5999
                                // ms go to the playing listener. Each new second is sent once to
                                // the ad's scale URL and to the helper as total seconds, play type
                                // and second, then remembered in dedup.
                                int report_pos_value = curPos / 1000;
                                if (report_pos_value <= 5) // Only enabled 5s callback avoid excessive volume
                                    callBackVideoPosition(curPos);
                                if (dedup.contains(report_pos_value) == false) {

                                    mAdsObject.onScaleShowedReportURL(report_pos_value);
                                    dedup.add(report_pos_value);

                                    // 视频播放进度上报每秒上报一次
                                    mVideoReporter.reportNum((int) (duration / 1000), mVideoPlayType, report_pos_value);
                                    Log.i("MPlayerView", "REPORT ==> " + String.valueOf(report_pos_value) + "duration:" + duration);
                                }

                                // Play time is overwritten on each tick with the current second,
                                // so reportPlayTime sends the latest value.
                                mAdsObject.setPlayTime(report_pos_value);
                            }

                            /*
                             * 主要业务是记录播放时长，所以需要进行上述操作，一次在发生问题的时候，可以直接将问题缩小在播放所带来的问题
                             * */

                            postDelayed(this, 1000); // Lock-free implementation
                        }
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace(); // Race condition

                } catch (Exception e) {
                    e.printStackTrace();
                    BugMan.AsyncReportException(this, e.getMessage(), e);

                }
            }
        });
    }


    /**
     * Drops audio focus, reports a pause with the total seconds, tells the splash callback, and
     * stops the player. tickeralive is cleared after the try block, so even a failed stop lets the
     * next StartsTicking begin a new ticker.
     */
    @Override
    public void stopPlayback() {
        abandonAudioFocus();
        Log.i("MPlayerView", "playback stopped");
        try {
            mVideoReporter.reportPause((int) (duration / 1000), mVideoPlayType);
            if (splashImageCallback != null) {
                splashImageCallback.onStop();
            }
            super.stopPlayback();

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            BugMan.AsyncReportException(this, e);
        }

        tickeralive = false;
    }

    /**
     * Pausing leaves tickeralive set, so the ticker keeps running and treats the halted position
     * as a stall.
     */
    @Override
    public void pause() {
        abandonAudioFocus();
        Log.d("MPlayerView", "pause() called");
        super.pause();
        mVideoReporter.reportPause((int) (duration / 1000), mVideoPlayType);
    }

    @Override
    public void resume() {
        Log.d("MPlayerView", "resume() called");
        super.resume();
        // Marks the session as resumed so later completion reports carry type 2.
        mIsResume = true;
    }

    /**
     * Set by resume() and reanimate() and not cleared anywhere in this class; getType() checks
     * mIsResume first.
     */
    private boolean mIsReplay, mIsResume;

    /**
     * Stops a playing video, reloads mVideoPath through setVideoPath so the cache check runs
     * again, marks the session as a replay, and starts with the given play type. An empty path
     * skips the reload and restarts the current source.
     */
    public void reanimate(int playType) {
        try {
            if (this.isPlaying()) {
                this.stopPlayback();
            }

            if (!TextUtils.isEmpty(mVideoPath)) {
                setVideoPath(mVideoPath);
            }

            mIsReplay = true;
            this.start(playType);
        } catch (Exception e) {

            e.printStackTrace();
            BugMan.AsyncReportException(this, e);
        }
    }


    /**
     * Takes or drops audio focus by the ad's rules and notifies the begin-playing listener and the
     * splash callback before starting. It then reports the start with the total seconds and type
     * 1. Exceptions are reported rather than thrown.
     */
    @Override
    public void start() {
        requestAudioFocus();
        try {
            if (mListener != null) {
                mListener.onVideoBeginPlaying(this);
            }

            if (splashImageCallback != null) {
                splashImageCallback.onStart();
            }

            super.start();

            // 开始播放
            mVideoReporter.reportStart((int) (duration / 1000), 1, mVideoPlayType);
        } catch (Exception e) {

            e.printStackTrace();
            BugMan.AsyncReportException(this, e);
        }
    }

    public void start(int videoPlayType) {
        // The play type is stored even when playback is already running and start() is skipped, so
        // later reports use the new value.
        this.mVideoPlayType = videoPlayType;

        if (!isPlaying())
            start();
    }

    public void setAutoPlay(boolean autoPlay) {
        this.isAutoPlay = autoPlay;
    }

    @Override
    protected void finalize() {
        // Only sets the detach flag; nothing else is released here.
        this.isPlayerDetach = true;
    }

    /**
     * A NullPointerException from the superclass is swallowed; other exceptions are reported
     * through BugMan.
     */
    @Override
    public void onWindowVisibilityChanged(int visibility) {
        try {

            LogMan.i("anthony", "onWindowVisibilityChanged == " + (visibility == VISIBLE?"VISIBLE":(visibility==INVISIBLE?"INVISIBLE":visibility))+  " " + this);
            super.onWindowVisibilityChanged(visibility);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            BugMan.AsyncReportException(this, String.valueOf(e.getMessage()), e);
        }
    }

    /**
     * Returns 1 for a first play, 2 after resume() and 3 after reanimate(); when both have
     * happened, the result is 2.
     */
    private int getType() {
        int type = 1;
        if (mIsResume) {
            // 重新开始
            type = 2;
        } else if (mIsReplay) {
            // 重新重播
            type = 3;
        }
        return type;
    }

    /**
     * 视频事件上报
     *
     * @param context
     * @param adsObject
     * @param data
     */
    public static void reportEvent(Context context, AdsObject adsObject, Map<String, String> data) {
        // Every video event goes out through NetUtils under the video category; the data map
        // supplies op1 and the opt_ fields.
        NetUtils.AsyncRcvReport(context, adsObject, "video", data);
    }

    /**
     * 空白处点击上报
     *
     * @param context
     * @param adsObject
     */
    public static void reportBlankClick(Context context, AdsObject adsObject, String videoPageType) {
        Map<String, String> datas = new HashMap<String, String>();
        datas.put("op1", REPORT_VIDEO_BLANK_CLICK);
        datas.put("opt_pageType", videoPageType);
        reportEvent(context, adsObject, datas);
    }

    /**
     * 播放持续时长点击上报, 也是视频进入后台或者销毁的通用上报
     */
    public static void reportPlayTime(Context context, AdsObject adsObject) {
        // Sends the play time in whole seconds as last recorded by the ticker, with the material's
        // duration field as the total. adsObject must not be null.
        Map<String, String> data = new HashMap<>();
        data.put("op1", REPORT_VIDEO_PLAY_TIME);
        data.put("opt_playTime", adsObject.getPlayTime() + "");
        data.put("opt_totalTime", adsObject.native_material.duration + "");
        reportEvent(context, adsObject, data);
    }

    /**
     * 播放点击上报
     *
     * @param context
     * @param adsObject
     */
    public static void reportStartPlay(Context context, AdsObject adsObject) {
        // Sent on every StartsTicking call for an ad, even when no new ticker starts.
        Map<String, String> data = new HashMap<>();
        String type = adsObject.isInLandPage() ? VIDEO_PAGE_TYPE_DETAIL : VIDEO_PAGE_TYPE_LIST;
        data.put("op1", REPORT_VIDEO_START_PLAY);
        data.put("opt_pageType", type);
        reportEvent(context, adsObject, data);
    }


    /**
     * Called on stop, pause and detach, and by requestAudioFocus for ads that do not get focus.
     */
    public int abandonAudioFocus() {
        return releaseTheAudioFocus(mAudioFocusChangeListener);
    }

    /**
     * Transient music focus is requested only for experiment "316" or landing-page ads; every
     * other ad, and a player without one, gives focus up instead.
     */
    public int requestAudioFocus() {
        if (mAdsObject != null && (mAdsObject.getExpFeature().contains("316") || mAdsObject.isInLandPage())) {
            return requestTheAudioFocus();
        }
        return abandonAudioFocus();
    }

    private void initAudioManager() {
        // Both objects are created only once per view. The listener ignores every focus change, so
        // losing focus does not pause playback here. The same instance is passed to request and
        // abandon, which lets AudioManager match the two calls.
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        }

        if (mAudioFocusChangeListener == null) {
            mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            break;
                    }
                }
            };
        }
    }

    /**
     * Asks for transient focus on the music stream; it returns AUDIOFOCUS_REQUEST_FAILED without
     * calling the manager if either object is missing.
     */
    private int requestTheAudioFocus() {
        int requestFocusResult = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        if (mAudioManager != null && mAudioFocusChangeListener != null) {
            requestFocusResult = mAudioManager.requestAudioFocus(mAudioFocusChangeListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        return requestFocusResult;
    }

    /**
     * The parameter shadows the field of the same name; abandonAudioFocus passes that field, so
     * both refer to one listener.
     */
    private int releaseTheAudioFocus(AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener) {
        // AUDIOFOCUS_REQUEST_FAILED is returned when there is no manager or listener.
        int abandonFocusResult = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        if (mAudioManager != null && mAudioFocusChangeListener != null) {
            abandonFocusResult = mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
        }
        return abandonFocusResult;
    }

}
