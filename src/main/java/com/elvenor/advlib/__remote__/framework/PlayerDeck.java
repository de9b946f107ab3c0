/*
 * Plays one ad's video inside a FrameLayout, using either an internal MPlayerView or a third-party
 * TrdPlayerView, and layers a preview image, a play icon, an end view and an optional progress bar
 * over it. init picks the player: feature 324 selects the third-party path, which falls back to
 * the internal one when no view can be obtained, so exactly one of mPlayerView and mTrdPlayerView
 * ends up set, and most public methods branch on which one. Player callbacks drive the overlays
 * through a SplashImageCallback, post reporting runnables to the main thread, and either show the
 * end view or loop when playback completes. Attach, detach, visibility and screen-off events stop
 * playback and send recycle and play-time reports. The VideoControlImpl methods let the host app
 * start, pause and resume playback.
 */
package com.elvenor.advlib.__remote__.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.core.coreutils.LogMan;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.core.proto.throwable.NoSuchMaterialException;
import com.elvenor.advlib.__remote__.core.snack.BeanField;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.WebDownloadMan;
import com.elvenor.advlib.__remote__.framework.imageloader.BitmapCallback;
import com.elvenor.advlib.__remote__.framework.minterface.PlayerCallBack;
import com.elvenor.advlib.__remote__.misc.trdparty.components.TrdPlayerViewClient;
import com.elvenor.advlib.__remote__.ui.banner.BannerStyle.VideoStyle;
import com.elvenor.advlib.__remote__.ui.banner.json2view.eventlistener.ScreenListener;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.utils.AdsObjectHelper;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.utils.ReportHelper;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.utils.VideoManager;
import com.elvenor.advlib.__remote__.ui.elements.InciteProgress;
import com.elvenor.advlib.__remote__.ui.elements.InciteVideoEndView;
import com.elvenor.advlib.__remote__.ui.elements.VideoEndView;
import com.elvenor.advlib.__remote__.ui.elements.playicon.IPlayIcon;
import com.elvenor.advlib.__remote__.ui.elements.playicon.PlayIcon;
import com.elvenor.advlib.__remote__.ui.elements.playicon.PlayIcon2;
import com.elvenor.advlib.__remote__.ui.elements.playicon.PlaySplashView;
import com.elvenor.advlib.__remote__.ui.incite.video.InciteVideoReportHelper;
import com.elvenor.advlib.trdparty.components.ComponentsAdapter;
import com.elvenor.advlib.trdparty.components.TrdPlayerView;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Child order matters: the player view is added first, then the preview image, the play icon
 * (possibly 2000 ms later), the end view and the progress bar, so each later child is drawn above
 * the earlier ones.
 */
public class PlayerDeck extends FrameLayout implements VideoControlImpl {
    public static final int ICON_MODE_NONE = -1;
    /**
     * Main-thread handler shared by all instances.
     */
    protected static final Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * Sent as op1 of the clkmagic report in onDetachedFromWindow.
     */
    protected final static String PLAYER_DECK_RECYCLED = "PLAYER_DECK_RECYCLED";
    /**
     * Sent as op1 of the clkmagic report on ACTION_DOWN, once mShouldReportClkMagic has been set.
     */
    protected final static String CLICK_ON_PLAYER_DECK = "CLICK_ON_PLAYER_DECK";
    protected VideoEndView mEndView;
    protected MPlayerView mPlayerView = null;
    protected IPlayIcon mPlayIcon = null;
    protected View mPlayIconView = null;
    /**
     * Keeps the BANNER_PLAYBACK_FINISH report, and for the third-party player reportComplete, to
     * once per deck even when feature 319 loops playback.
     */
    protected boolean isFinishReported = false;
    /**
     * Set to true only after playback ends and the end view is shown; from then on each touch-down
     * sends a clkmagic report.
     */
    protected boolean mShouldReportClkMagic = false;
    protected Drawable drawable = null;
    protected ImageView previewImage = null;
    OnVideoPlayingListener onVideoPlayingListener;
    /**
     * Position-polling task for the third-party player, created lazily and at most once by
     * startAdsObjectHelperRunnable.
     */
    AdsObjectHelper.MRunnable runnable;
    private VideoReportHelper mVideoReporter;
    ScreenListener screenListener;
    OnVideoFinishListener onVideoFinishListener;
    /**
     * Holds the overlay callback when there is no internal player to pass it to; the
     * splashImageCall helpers invoke it from the third-party callbacks.
     */
    MPlayerView.SplashImageCallback splashImageCallback;
    protected AdsObject mAdsObject;
    private boolean showVideoProgress;
    private VideoPlayListener mVideoPlayListener;
    private InciteProgress mInciteProgress;
    /**
     * Captured in the OnPreparedListener that setVolume installs; null until the internal player
     * reports prepared.
     */
    private MediaPlayer mediaPlayer = null;
    private TrdPlayerView mTrdPlayerView = null;
    private TrdPlayerViewClient mTrdPlayerViewClient = null;
    /**
     * Passed with start, num, pause and complete reports. Touch and play-icon starts set 2;
     * realPlay, startPlay and feature 319 looping set 1.
     */
    private int mTrdPlayerType = 2;
    /**
     * Milliseconds, taken from the material duration in init or set by setOverrideDuration;
     * reports divide it by 1000, so a 15 s material gives 15000 here and 15 in reports. Stays -1
     * when there is no ad.
     */
    private long mDuration = -1;
    @BeanField(description = "设置使用哪一个playicon，详情参见 initPlayIcon()")
    private int mPlayIconMode = 1;
    /**
     * Compared with "incitevideoendview1" in addEndView to choose the end view class.
     */
    private String endViewStyle = null;
    /**
     * When false, addEndView still creates mEndView but does not add it as a child, so calls on
     * mEndView elsewhere still have an object to act on.
     */
    private boolean mNeedEndView = true;
    /**
     * Timestamps in milliseconds; the attach and detach times are reported as offsets from the
     * creation time in onDetachedFromWindow.
     */
    private long mPlayerDeckBornTime = -1L;
    private long mPlayerAttachTime = -1L;
    private long mPlayerDetachTime = -1L;
    /**
     * After the first recycle report both offsets are sent as -1, so only the first detach carries
     * real timings.
     */
    private boolean mPlayerRecycledReported = false;
    /**
     * Third-party position saved by killPlayback just before stopping; onStopPlayback reads it to
     * decide whether to restore the overlays.
     */
    private long stopPos = 0;

    /**
     * The first four constructors leave mAdsObject null, so init takes the internal path and skips
     * the ad-dependent setup.
     */
    public PlayerDeck(@NonNull Context context) {
        super(context);
        init(false);
    }

    public PlayerDeck(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(false);
    }

    public PlayerDeck(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(false);
    }

    public PlayerDeck(@NonNull Context context, boolean showDownLoad) {
        super(context);
        init(showDownLoad);
    }

    /**
     * The ad is assigned before init runs, because init reads it to choose the player and to
     * compute mDuration.
     */
    public PlayerDeck(@NonNull Context context, boolean showDownLoad, AdsObject mAdsObject) {
        super(context);
        this.mAdsObject = mAdsObject;
        init(showDownLoad);
    }

    /**
     * Forwarded to the internal player at once; with the third-party player it is only called from
     * callBackVideoPosition.
     */
    public void setOnVideoPlayingListener(OnVideoPlayingListener onVideoPlayingListener) {
        this.onVideoPlayingListener = onVideoPlayingListener;
        if (mPlayerView != null) {
            mPlayerView.setOnVideoPlayingListener(onVideoPlayingListener);
        }
    }

    /**
     * Only the internal player receives this listener here; the third-party completion path calls
     * the stored field itself.
     */
    public void setOnVideoFinishListener(OnVideoFinishListener onVideoFinishListener) {
        this.onVideoFinishListener = onVideoFinishListener;
        if (mPlayerView != null) {
            mPlayerView.setOnVideoFinishListener(onVideoFinishListener);
        }
    }

    /**
     * Read by addEndView, which runs during construction.
     */
    public void setNeedEndView(boolean needEndView) {
        mNeedEndView = needEndView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // Runs before the playback check below and whatever the touch action, but reports only
            // on ACTION_DOWN after the end view has been shown.
            if (event.getAction() == MotionEvent.ACTION_DOWN && mAdsObject != null && mShouldReportClkMagic) {
                Map<String, String> reportData = new TreeMap<>();
                reportData.put("t", "clkmagic");
                reportData.put("op1", CLICK_ON_PLAYER_DECK);
                NetUtils.AsyncRcvReport(getContext(), mAdsObject, reportData);
            }

            // 用户控制播放时，触摸即开始播放（若未在播放）
            if (mAdsObject == null || mAdsObject.getExpFeature().contains("325")) {
                // This branch runs for every touch action, not only ACTION_DOWN; the isPlaying
                // checks keep repeated events from starting playback again.
                if (mPlayerView != null) {
                    if (!mPlayerView.isPlaying()) {
                        mPlayerView.start(2);
                    }
                } else if (mTrdPlayerView != null) {
                    if (!mTrdPlayerView.isPlaying()) {
                        // Marks this start as touch-initiated before reporting, so the start
                        // report and later reports carry type 2.
                        mTrdPlayerType = 2;
                        mVideoReporter.reportStart((int) (mDuration / 1000), 1,
                                mTrdPlayerType
                        );
                        trdPlayerViewStartPlayback();
                    }
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
            BugMan.AsyncReportException(this, e);
        }
        // The superclass still handles the event, so a click listener set in internalInit can fire
        // after this code has started playback.
        return super.onTouchEvent(event);
    }

    /**
     * True only while an InciteVideoEndView is on screen; onInterceptTouchEvent then lets touches
     * reach its children.
     */
    private boolean isInciteEndViewVisible() {
        return mEndView != null && mEndView.getVisibility() == VISIBLE && mEndView instanceof InciteVideoEndView;
    }

    /**
     * The icon counts as a touch target only when the ad's feature 323 makes it clickable and 310
     * has not left it out.
     */
    private boolean isPlayIconViewVisible() {
        return mPlayIconView != null && mPlayIconView.getVisibility() == VISIBLE && mAdsObject != null &&
                mAdsObject.getExpFeature().contains("323")
                && !mAdsObject.getExpFeature().contains("310");
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // ACTION_DOWN is taken from the children when a third-party player and its client exist,
        // so this deck's onTouchEvent handles the touch instead of the player view.
        boolean shouldIntercept = false;

        //存在TrdPlayer时拦截按下事件
        if (!(isPlayIconViewVisible() || isInciteEndViewVisible())
                && mTrdPlayerView != null && mTrdPlayerViewClient != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            shouldIntercept = true;
            LogMan.crap(this, "TrdPlayerView currently present, overriding click event");
        } else
            shouldIntercept = super.onInterceptTouchEvent(ev);

        return shouldIntercept;
    }

    /**
     * Called with true when playback begins or the deck is attached, and with false when playback
     * ends or is stopped.
     */
    public void setIfMonitorDetach(boolean can) {
    }

    /**
     * Returns null when either argument is null. The layout only supplies the Context; the deck is
     * not added to it.
     */
    public static PlayerDeck generator(LinearLayout rl, AdsObject ai, boolean btnDoDownload) {
        PlayerDeck playerDeck = null;

        if (rl != null && ai != null) {
            playerDeck = new PlayerDeck(rl.getContext(), btnDoDownload, ai);
            ai.getInteractionType();
        }

        return playerDeck;
    }

    /**
     * Runs from every constructor, after field initialisers, so mPlayIconMode, mNeedEndView,
     * endViewStyle and showVideoProgress still hold their declared values here.
     */
    protected void init(boolean showDownLoad) {
        mPlayerDeckBornTime = System.currentTimeMillis();

        screenListener = new ScreenListener(getContext());
        // Created with whatever mAdsObject holds at this point, which is null for the constructors
        // that take no ad.
        mVideoReporter = new VideoReportHelper(mAdsObject);

        // Must run before either init path, since both call addPlayIcon, which adds mPlayIconView.
        initPlayIcon();

        if (mAdsObject != null) {
            try {
                // Material duration is in seconds, so a 30 s video gives mDuration = 30000 ms.
                mDuration = mAdsObject.getNativeMaterial().duration * 1000;//内原生视频
                // Feature 332: the landing page is saved now, so opening it later is served locally.
                try {
                    // A failure here is reported and ignored so it cannot stop the player from
                    // being created; a missing material skips both this and the duration.
                    WebDownloadMan.getInstance().doPreloadHtml(mAdsObject.getNativeMaterial().h5_url, mAdsObject.getExpFeature());
                } catch (Exception e) {
                    BugMan.AsyncReportException(this, e);
                }
            } catch (NoSuchMaterialException e) {
                e.printStackTrace();
            }
        }

        // Without an ad, or without feature 324, the internal player is used; with 324 the
        // third-party player is tried first and the internal one is built if it returns false.
        if (mAdsObject == null || !mAdsObject.getExpFeature().contains("324")) {/*非三方，走内原*/
            internalInit(showDownLoad);
        } else if (!thirdPartyInit(showDownLoad)) {/*三方创建，若失败，走内原*/
            internalInit(showDownLoad);
        }

    }

    /**
     * Builds mPlayIconView for the current mPlayIconMode without adding it; addPlayIcon attaches
     * it later. A mode changed afterwards only takes effect on a later call.
     */
    public void initPlayIcon() {
        // Modes 0 and 1 use a 62 dp square; mode 2 replaces the size with MATCH_PARENT so its view
        // covers the deck, and mode -1 uses a plain View with mPlayIcon left null.
        int iconSize = ICliUtils.PixelUtils.dp2px(this.getContext(), 62);

        ViewGroup.LayoutParams lp = null;
        switch (mPlayIconMode) {
            case ICON_MODE_NONE:
                mPlayIconView = new View(getContext());
                break;
            case 0:
                mPlayIcon = new PlayIcon(this.getContext());
                mPlayIconView = (View) mPlayIcon;
                break;
            case 1:
                mPlayIcon = new PlayIcon2(getContext());
                mPlayIconView = (View) mPlayIcon;
                break;
            case 2:
                mPlayIcon = new PlaySplashView(getContext());
                mPlayIconView = (View) mPlayIcon;
                iconSize = ViewGroup.LayoutParams.MATCH_PARENT;
                break;
            // Any unlisted mode falls back to the same PlayIcon2 as mode 1.
            default:
                mPlayIcon = new PlayIcon2(getContext());
                mPlayIconView = (View) mPlayIcon;
        }

        // The same value is used for width and height, and Gravity.CENTER keeps the icon centred
        // in the deck.
        lp = new LayoutParams(iconSize, iconSize);
        ((LayoutParams) lp).gravity = Gravity.CENTER;
        mPlayIconView.setLayoutParams(lp);
    }

    /**
     * Obtains an "AdVideoView" component from ComponentsAdapter. It returns null when there is no
     * adapter, when the component cannot be built, or when any Throwable occurs, and
     * thirdPartyInit then falls back to the internal player.
     */
    private TrdPlayerView initTrdPlayerView() {
        TrdPlayerView trdPlayerView = null;
        try {
            ComponentsAdapter compAdapter = ComponentsAdapter.getInstance();
            if (compAdapter == null) {
                return null;
            }

            trdPlayerView = (TrdPlayerView) compAdapter.newComponentsInstance("AdVideoView", getContext());

            if (trdPlayerView == null) {
                LogMan.crap(PlayerDeck.class, "Got component but cannot make trdplayerview constructed!");
            }

            if (trdPlayerView != null) {
                // The command is sent only when a view was actually created.
                trdPlayerView.evaluateCommand("QkmSetVerion", 15);
            }
            Log.i("initTrdPlayerView", "initfinish");
        } catch (Throwable e) {
            e.printStackTrace();
            BugMan.AsyncReportException(this, e);
            trdPlayerView = null;
        }
        return trdPlayerView;
    }

    private void initTrdPlayerViewClient(TrdPlayerView trdPlayerView, boolean showDownLoad) {
        // Adapts the third-party player's lifecycle callbacks to this deck's overlays, reports and
        // listeners. The showDownLoad parameter is not read.
        mTrdPlayerViewClient = new TrdPlayerViewClient(trdPlayerView, mAdsObject) {
            @Override
            public void onStartsPlayback(final TrdPlayerView trdPlayerView, Bundle bundle) {
                // 等待有效的播放位置；若位置停在结尾则回到开头重试
                PlayerDeck.this.post(new Runnable() {
                    @Override
                    public void run() {
                        // Polls every 100 ms until the player reports a position above zero. If
                        // that position in whole seconds equals the material duration, for example
                        // 15200 / 1000 = 15 with a 15 s video, the player is at its end, so it
                        // seeks to 0 and polls again.
                        if (trdPlayerView.getCurrentPosition() > 0) {
                            if (trdPlayerView.getCurrentPosition() / 1000 != mAdsObject.native_material.duration) {
                                splashImageCallStart();
                                if (null != mVideoPlayListener) {
                                    mVideoPlayListener.onPlayStart();
                                }

                                // Starts the position poller once real progress is seen; repeated
                                // starts do not create a second poller.
                                startAdsObjectHelperRunnable(trdPlayerView);
                            } else {
                                trdPlayerView.seekTo(0);
                                PlayerDeck.this.postDelayed(this, 100);
                            }
                        } else {
                            PlayerDeck.this.postDelayed(this, 100);
                        }
                    }
                });
                LogMan.crap(PlayerDeck.this, "trdPlayerView onStartsPlayback");
            }

            @Override
            public void onStopPlayback(TrdPlayerView trdPlayerView, Bundle bundle) {
                // stopPos is filled by killPlayback. A stop at position 0 or within the final
                // second restores nothing; a stop mid-video, for example at 7000 ms in a 15 s
                // video, brings back the preview and play icon.
                if (stopPos / 1000 != mAdsObject.native_material.duration && stopPos != 0) {
                    splashImageCallStop();
                }
                LogMan.crap(PlayerDeck.this, "trdPlayerView onStopPlayback:" + bundle);
            }

            @Override
            public void onCompletePlayback(TrdPlayerView trdPlayerView, Bundle bundle) {
                // The end view and looping work is posted to the main thread, while the finish
                // reports below are sent at once from the callback.
                super.onCompletePlayback(trdPlayerView, bundle);
                Log.i("initTrdPlayerViewClient", "onCompletePlayback");
                if (null != mVideoPlayListener) {
                    mVideoPlayListener.onPlayEnd();
                }
                Runnable showEndViewRunnable = new ICliUtils.SafeRunnable() {
                    @Override
                    public void Run() {
                        // Feature 319 restarts playback with type 1 and skips the end view,
                        // play-time report and finish listener.
                        if (mAdsObject != null && mAdsObject.getExpFeature().contains("319")) {//表示循环播放
                            mTrdPlayerType = 1;
                            trdPlayerViewStartPlayback();
                        } else {
                            reportPlayTime();
                            splashImageCallFinish();
                            abandonAudioFocus();

                            PlayerDeck.this.mShouldReportClkMagic = true;
                            mEndView.show();

                            if (onVideoFinishListener != null) {
                                onVideoFinishListener.onFinish();
                            }
                        }

                        // Runs on both branches, after looping or after showing the end view.
                        PlayerDeck.this.setIfMonitorDetach(false);
                    }
                };
                PlayerDeck.this.post(showEndViewRunnable);

                // Guarded by isFinishReported, so looping playback sends the finish and complete
                // reports only the first time.
                if (mAdsObject != null && !isFinishReported) {
                    NetUtils.AsyncRcvReport(
                            getContext(),
                            mAdsObject,
                            new ICliUtils.MapFactory()
                                    .append("t", "lpload")
                                    .append("op1", "BANNER_PLAYBACK_FINISH")
                                    .getMap()
                    );

                    isFinishReported = true;
                    mVideoReporter.reportComplete(
                            (int) (mDuration / 1000), 1,
                            mTrdPlayerType
                    );
                }
            }

            @Override
            public void onErrorPlayback(TrdPlayerView trdPlayerView, String errMsg, Bundle bundle) {
                super.onErrorPlayback(trdPlayerView, errMsg, bundle);
                LogMan.crap(PlayerDeck.this, "trdPlayerView onErrorPlayback, errorMsg=" + errMsg + "bundle=" + bundle);
            }

            @Override
            public void onMediaRenderingStart(TrdPlayerView trdPlayerView, Bundle bundle) {
                LogMan.crap(PlayerDeck.this, "trdPlayerView onMediaRenderingStart, bundle=" + bundle);
                // Measures preparation when frames first render; the false flag marks it as the
                // third-party path.
                ReportHelper.reportVideoPrepareTime(getContext(), mAdsObject, false);
                PlayerDeck.this.post(new Runnable() {
                    @Override
                    public void run() {
                        mVideoReporter.reportStart((int) (mDuration / 1000), 1,
                                mTrdPlayerType
                        );
                        // Hidden in the same posted runnable as the start report, so both run on
                        // the main thread after rendering begins.
                        mPlayIconView.setVisibility(INVISIBLE);
                    }
                });

                //startTimertask for reporting NUM
                PlayerDeck.this.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (trdPlayerView != null && mAdsObject != null) {
                                int curts = (int) trdPlayerView.getCurrentPosition();
                                mAdsObject.onScaleShowedReportURL(curts / 1000);
                                mAdsObject.onVideoExposeReport(trdPlayerView, mTrdPlayerType);
                                mVideoReporter.reportNum((int) (mDuration / 1000), mTrdPlayerType,
                                        curts / 1000
                                );
                                if (trdPlayerView.isPlaying()) {
                                    PlayerDeck.this.postDelayed(this, 1000);
                                }
                                LogMan.crap("PlayerDeck", "ticking, position=" + curts / 1000);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            BugMan.AsyncReportException(this, e);
                        }
                    }
                });
            }

            @Override
            public void onMediaRenderingStop(TrdPlayerView trdPlayerView, Bundle bundle) {
                LogMan.crap(PlayerDeck.this, "trdPlayerView onMediaRenderingStop, bundle=" + bundle);
                // Reports the pause with the duration in seconds and the current start type.
                mVideoReporter.reportPause(
                        (int) (mDuration / 1000),
                        mTrdPlayerType
                );
            }

            @Override
            public void onPlaybackStepping(TrdPlayerView trdPlayerView, long steppingTime, long totalTime, Bundle bundle) {
                super.onPlaybackStepping(trdPlayerView, steppingTime, totalTime, bundle);
                LogMan.crap(PlayerDeck.this, "trdPlayerView onPlaybackStepping, steppingTime=" + steppingTime + ", totalTime=" + totalTime + ", bundle=" + bundle);
            }

            @Override
            public void onPlayerVisibilitySwitching(TrdPlayerView trdPlayerView, int v) {
                LogMan.crap(PlayerDeck.this, "visibility changed to " + v + " (via listener)");
                // GONE is applied as INVISIBLE, so the player keeps its layout space; other values
                // are ignored.
                switch (v) {
                    case VISIBLE:
                        trdPlayerView.setVisibility(VISIBLE);
                        break;
                    case INVISIBLE:
                    case GONE:
                        trdPlayerView.setVisibility(INVISIBLE);
                        break;
                }
            }
        };
    }

    /**
     * Returns false when no TrdPlayerView could be obtained, leaving nothing added to the deck.
     * The btnDwnl flag is passed on but not used by the client.
     */
    private boolean thirdPartyInit(boolean btnDwnl) {
        boolean init3rdPartyPlayerSuccess = false;
        //determine from which pool the player should spawn
        if (mAdsObject.isEnableVideoManager()) {
            // With the video manager enabled, the view comes from the shared VideoManager pool
            // rather than a new component instance.
            mTrdPlayerView = VideoManager.getInstance().getAvailablePlayerFromList(getContext());
        } else {
            mTrdPlayerView = initTrdPlayerView();
        }
        if (mTrdPlayerView != null) {
            //initPlayerView:
            addPlayerView(mTrdPlayerView);

            //前预览图
            initPreview();

            //initPlayIcon:
            addPlayIcon(new PlayerCallBack.CallStart() {
                @Override
                public void callStart() {
                    // A play-icon tap counts as a touch start, type 2, and is reported before
                    // playback is requested.
                    mTrdPlayerType = 2;
                    mVideoReporter.reportStart((int) (mDuration / 1000), 1,
                            mTrdPlayerType
                    );
                    trdPlayerViewStartPlayback();
                }
            });

            //initEndView:
            addEndView();

            // The player's own progress controller is turned off.
            mTrdPlayerView.toggleProgressController(false);
            initTrdPlayerViewClient(mTrdPlayerView, btnDwnl);

            init3rdPartyPlayerSuccess = true;
        }
        return init3rdPartyPlayerSuccess;
    }

    //display play icon
    private void addPlayIcon(final PlayerCallBack.CallStart callStart) {
        // Feature 310, or no ad, leaves the icon out entirely. Feature 322 adds it 2000 ms later,
        // and 323 makes a tap on it start playback.
        if (mAdsObject != null && !mAdsObject.getExpFeature().contains("310")) {
            try {
                // The icon shows the material duration; a missing material is only printed, and
                // the icon is still added.
                if (mPlayIcon != null)
                    mPlayIcon.setTime(mAdsObject.getNativeMaterial().duration);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Runnable addStatusView = new Runnable() {
                @Override
                public void run() {
                    PlayerDeck.this.addView(mPlayIconView);
                }
            };
            if (mAdsObject.getExpFeature().contains("322")) {
                this.postDelayed(addStatusView, 2000);
            } else {
                addStatusView.run();
            }
            if (mAdsObject.getExpFeature().contains("323")) {
                mPlayIconView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callStart.callStart();
                    }
                });
            }
        }
    }

    /**
     * Fills the deck, centred.
     */
    private void addPlayerView(View playerView) {
        final FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );
        vlp.gravity = Gravity.CENTER;
        playerView.setLayoutParams(vlp);
        this.addView(playerView);
    }

    /**
     * Unlike the third-party path, the preview is added only when an ad exists, because
     * initPreview dereferences mAdsObject.
     */
    private void internalInit(boolean btnDwnl) {

        mPlayerView = new MPlayerView(getContext(), mAdsObject);
        addPlayerView(mPlayerView);

        //add preview img
        if (mAdsObject != null) initPreview();

        //init play icon
        addPlayIcon(new PlayerCallBack.CallStart() {
            @Override
            public void callStart() {
                // A play-icon tap passes 2 to the internal player, as touch starts do.
                mPlayerView.start(2);
            }
        });

        //add the end view
        addEndView();

        //add progress view
        if (showVideoProgress) {
            // The progress bar is added only when showVideoProgress is already true at this point.
            addProgressView();
        }

        //set event callback
        setMPlayerViewEventListener(mPlayerView, btnDwnl);

        // Feature 503 leaves the deck without a click listener, so a tap neither reports nor opens
        // anything.
        if (mAdsObject == null || !mAdsObject.getExpFeature().contains("503")) {
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (mAdsObject != null) {
                            mAdsObject.onClickedReport();
                            MPlayerView.reportBlankClick(getContext(), mAdsObject, "List");
                            MPlayerView.reportPlayTime(getContext(), mAdsObject);
                            // Type 15 goes through the incite-video click handler; other types try
                            // a deeplink first and open h5_url only when handleDeeplink returns
                            // false.
                            if (mAdsObject.native_material.type == 15) { // 激励视频
                                mAdsObject.doInciteVideoClick(getContext());
                            } else if (!mAdsObject.handleDeeplink(getContext())) {
                                mAdsObject.doJumpSurfing(getContext(), null, mAdsObject.native_material.h5_url);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        BugMan.AsyncReportException(this, e.getMessage(), e);
                    }
                }
            });
        }
    }

    /**
     * Read by internalInit and by onVideoBeginPlaying.
     */
    public void showVideoProgress(boolean isShow) {
        this.showVideoProgress = isShow;
    }

    /**
     * A 6 dp bar pinned to the bottom edge, spanning the full width.
     */
    private void addProgressView() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                ICliUtils.PixelUtils.dp2px(getContext(), 6)
        );
        lp.gravity = Gravity.BOTTOM;
        mInciteProgress = new InciteProgress(getContext());
        mInciteProgress.setVideoProgress();
        this.addView(mInciteProgress, lp);
    }

    /**
     * Always assigns mEndView, starting invisible, so show and visibility calls elsewhere have a
     * target even when it is not attached.
     */
    private void addEndView() {
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );

        if (endViewStyle != null && endViewStyle.equals("incitevideoendview1")) {
            // The incite end view receives this deck so it can act back on playback.
            mEndView = new InciteVideoEndView(getContext(), mAdsObject, "List");
            ((InciteVideoEndView)mEndView).setPlayerDeck(this);
        } else {
            mEndView = new VideoEndView(getContext(), mAdsObject, "List");
        }
        mEndView.setVisibility(INVISIBLE);
        if (mNeedEndView) {
            this.addView(mEndView, lp);
        }
    }

    private void setMPlayerViewEventListener(final MPlayerView mPlayerView, final boolean btnDwnl) {
        mPlayerView.setMPlayerViewEventListener(new MPlayerView.MPlayerViewEventListener() {
            @Override // Called when duration has elapsed and the video should finish
            public void onDurationElapsed(MPlayerView videoView) {
                if (null != mVideoPlayListener) {
                    mVideoPlayListener.onPlayEnd();
                }
                Runnable showEndViewRunnable = new ICliUtils.SafeRunnable() {
                    @Override
                    public void Run() {
                        if (mAdsObject != null && mAdsObject.getExpFeature().contains("319")) { // 循环播放
                            LogMan.i("PlayerDeck", "instance " + Integer.toHexString(hashCode())
                                    + ": replay on finish, current status="
                                    + (mPlayerView.isPlaying() ? "PLAYING" : "STOPPED")
                            );
                            // Feature 319 restarts through reanimate(1) instead of showing the end
                            // view.
                            mPlayerView.reanimate(1);
                        } else {
                            PlayerDeck.this.mShouldReportClkMagic = true;
                            mEndView.show();
                        }
                        PlayerDeck.this.setIfMonitorDetach(false);
                    }
                };
                PlayerDeck.this.post(showEndViewRunnable);

                if (mAdsObject != null && !isFinishReported) {
                    NetUtils.AsyncRcvReport(
                            getContext(),
                            mAdsObject,
                            new ICliUtils.MapFactory()
                                    .append("t", "lpload")
                                    .append("op1", "BANNER_PLAYBACK_FINISH")
                                    .getMap()
                    );
                    isFinishReported = true;
                }
            }

            // Called in case of any problems with the video being played
            @Override
            public void onVideoStalled(MPlayerView videoView) {

            }

            // Will be called when video is about to begin playing actual content
            @Override
            public void onVideoBeginPlaying(MPlayerView videoView) {
                // Hide the play icon and the end view
                Runnable stopThumbnailRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Hidden 200 ms after playback begins instead of at once.
                        mPlayIconView.setVisibility(INVISIBLE);
                        if (mEndView != null) {
                            mEndView.setVisibility(INVISIBLE);
                        }

                        PlayerDeck.this.setIfMonitorDetach(true);
                    }
                };

                PlayerDeck.this.postDelayed(stopThumbnailRunnable, 200);

                if (showVideoProgress) {
                    // Progress polling starts on each begin event and stops by itself when the
                    // player is no longer playing.
                    startVideoProgress(mPlayerView);
                }
                if (null != mVideoPlayListener) {
                    mVideoPlayListener.onPlayStart();
                }
            }
        });
    }

    /**
     * Every 200 ms while playing, sets the bar to position over duration in ms: at 4500 ms of a 15
     * s video this gives 4500 / 15000 = 0.3. A missing ad or material throws inside the try and is
     * reported.
     */
    private void startVideoProgress(final MPlayerView videoView) {
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (videoView != null && mInciteProgress != null) {
                        int duration = mAdsObject.getNativeMaterial().duration * 1000;
                        int current = videoView.getCurrentPosition();
                        float progress = current * 1.0f / duration;
                        mInciteProgress.setProgress(progress);
                        if (videoView.isPlaying()) {
                            postDelayed(this, 200);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    BugMan.AsyncReportException(this, e);
                }
            }
        });
    }

    @Override
    protected void dispatchVisibilityChanged(View changedView, int visibility) {
        LogMan.crap(this, "dispatchVisibilityChanged ... "
                + "changedView=" + changedView
                + ", visibility=" + visibility);
        super.dispatchVisibilityChanged(changedView, visibility);
    }

    @Override
    protected void onAttachedToWindow() {
        mPlayerAttachTime = System.currentTimeMillis();
        super.onAttachedToWindow();
        setIfMonitorDetach(true);
        screenListener.begin(new ScreenListener.ScreenStateListener() {
            @Override
            public void onScreenOn() {

            }

            @Override
            public void onScreenOff() {
                // Turning the screen off stops playback and sends the play-time report, as leaving
                // the screen does.
                killPlayback();
                Log.i("screenListener", "stopPlayback");
            }

            @Override
            public void onUserPresent() {

            }

            @Override
            public void onHomePressed() {
                // Home only releases audio focus; playback is not stopped here.
                abandonAudioFocus();
            }
        });
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mPlayerDetachTime = System.currentTimeMillis();

        // The recycle report and stop happen only with an ad and a player. The screen listener is
        // unregistered in every case.
        if (mAdsObject != null && (mPlayerView != null || mTrdPlayerView != null)) {
            Map<String, String> reportData = new TreeMap<>();
            reportData.put("t", "clkmagic");
            reportData.put("op1", PLAYER_DECK_RECYCLED);

            long position = -1L;
            if (mPlayerView != null) {
                position = mPlayerView.getFloatChamber();
            } else {
                position = mTrdPlayerView.getCurrentPosition();
            }
            reportData.put("op2", String.valueOf(position));

            // The first detach reports offsets from creation, for example attached 120 ms and
            // detached 5000 ms after creation gives 120 and 5000; any later detach sends -1 for
            // both.
            long opt_atc = mPlayerRecycledReported ? -1L : (mPlayerAttachTime - mPlayerDeckBornTime);
            long opt_dtc = mPlayerRecycledReported ? -1L : (mPlayerDetachTime - mPlayerDeckBornTime);
            reportData.put("opt_atc", String.valueOf(opt_atc));
            reportData.put("opt_dtc", String.valueOf(opt_dtc));

            NetUtils.AsyncRcvReport(getContext(), mAdsObject, reportData);
            mPlayerRecycledReported = true;

            killPlayback();
        }
        screenListener.unregisterListener();
    }

    /**
     * Label used only in the log line of onVisibilityChanged; unrecognised values become
     * "UNKNOWN".
     */
    private String getvisibility(int v) {
        String visibility = "UNKNOWN";
        switch (v) {
            case VISIBLE:
                visibility = "VISIBLE";
                break;
            case INVISIBLE:
                visibility = "INVISIBLE";
                break;
            case GONE:
                visibility = "GONE";
                break;
            default:
                visibility = "UNKNOWN";
        }
        return visibility;
    }

    /**
     * Shared stop routine for screen-off, detach, hide and stop. It stops whichever player exists,
     * sends a play-time report for the third-party player, and releases audio focus; exceptions
     * are reported instead of thrown.
     */
    private void killPlayback() {
        synchronized (this) {
            try {
                // The internal player is stopped only while playing and sends no report here.
                if (mPlayerView != null && mPlayerView.isPlaying()) {
                    Log.i("MPlayerView", "leave screen, shut down playback");
                    mPlayerView.stopPlayback();
                }

                if (mTrdPlayerView != null) {
                    LogMan.crap(this, "leave screen, shut down trdplayerview");
                    // Saved before stopping, so onStopPlayback can tell a mid-video stop from one
                    // at the start or end.
                    stopPos = mTrdPlayerView.getCurrentPosition();
                    mTrdPlayerView.stopPlayback();
                    // The third-party path exists only when an ad was given, so mAdsObject is
                    // non-null here; type 15 uses the incite play-time report.
                    if (mAdsObject.getNativeMaterial().type == 15) { // 激励视频
                        reportIncitePlayTime();
                    } else {
                        reportPlayTime();
                    }
                }

                setIfMonitorDetach(false);
                abandonAudioFocus();
            } catch (Exception e) {
                e.printStackTrace();
                BugMan.AsyncReportException(this, e);
            }
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        Log.i("onVisibilityChanged", "view = " + changedView.getClass().getName() + " visible = " + visibility);

        LogMan.crap(this, "visibility=" + getvisibility(visibility)
                + ", changedView=" + changedView);
        //visibility change logic
        switch (visibility) {
            // changedView may be this deck or an ancestor; hiding either stops playback.
            case INVISIBLE:
            case GONE:
                killPlayback();
                break;
            case VISIBLE:
                // Auto-start is retried only for the third-party player and only when this deck
                // itself is VISIBLE, since a visible ancestor alone is not enough.
                if (mTrdPlayerView != null && getVisibility() == VISIBLE) {
                    setVideoAutoStart();
                }
            default:
                //未处理
                break;
        }

        super.onVisibilityChanged(changedView, visibility);
    }

    @Deprecated
    public void setSplashImage() {
    }

    /**
     * The loaded bitmap is applied only when the internal player exists; otherwise it is dropped.
     */
    public void setSplashImage(String imgUrl) {
        com.elvenor.advlib.__remote__.framework.ImageLoader
                .get()
                .load(imgUrl)
                .into(new BitmapCallback<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap content) {
                        if (mPlayerView != null) {
                            mPlayerView.setSplashImage(content);
                        }
                    }
                });
    }

    /**
     * Without an internal player the callback is stored, and the third-party client drives it
     * through the splashImageCall helpers.
     */
    public void setSplashImage(MPlayerView.SplashImageCallback callback) {
        if (mPlayerView != null) {
            mPlayerView.setSplashImage(callback);
        } else {
            splashImageCallback = callback;
        }
    }

    /**
     * Internal player: applies the volume to both channels if the MediaPlayer is known, otherwise
     * installs an OnPreparedListener that stores it and applies the volume on prepare. With
     * feature 316 on the ad, either player requests audio focus instead of changing the volume.
     */
    public void setVolume(final int volume) {
        if (mPlayerView != null) {
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.setVolume(volume, volume);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // This listener replaces any set earlier through setOnPreparedListener.
                mPlayerView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        PlayerDeck.this.setMediaPlayer(mp);

                        if (mAdsObject.feature_id.contains("316")) {
                            requestAudioFocus();
                        } else {
                            mp.setVolume(volume, volume);
                            abandonAudioFocus();
                        }
                    }
                });
            }
        } else if (mTrdPlayerView != null) {
            if (mAdsObject.feature_id.contains("316")) {
                requestAudioFocus();
            } else {
                mTrdPlayerView.setVolume(volume);
                abandonAudioFocus();
            }

        }
    }

    /**
     * Has no effect when only the third-party player exists.
     */
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        if (mPlayerView != null) {
            mPlayerView.setOnPreparedListener(l);
        } else if (mTrdPlayerView != null) {
        }
    }

    /**
     * The value is stored in mDuration, which reports divide by 1000, and is cast to int for the
     * third-party client.
     */
    public void setOverrideDuration(long duration) {
        mDuration = duration;
        if (mPlayerView != null) {
            mPlayerView.setOverrideDuration(duration);
        } else if (mTrdPlayerView != null && mTrdPlayerViewClient != null) {
            mTrdPlayerViewClient.setUserDuration((int) duration);
        }
    }

    public void setVideoPath(String path) {
        if (mPlayerView != null) {
            mPlayerView.setVideoPath(path);
        } else if (mTrdPlayerView != null) {
            mTrdPlayerView.setVideoPath(path);
        }
    }

    /**
     * When the app controls video this does nothing; the app must call play() instead.
     */
    public void setVideoAutoStart() {
        Log.i("cpc_sdk_msg", "playdeck autostart = " + !mAdsObject.isEnableAppControlVideo());
        if (mAdsObject.isEnableAppControlVideo()) {
            //不自动播放
        } else {
            realPlay();
        }
    }

    /**
     * Starts only when shouldVideoAutoStart allows it; type 15 first sends VIDEO_AUTO_PLAY with
     * the current play time and the duration.
     */
    private void realPlay() {
        if (shouldVideoAutoStart(getContext(), mAdsObject)) {

            if (mAdsObject.native_material.type == 15) { // 激励视频
                InciteVideoReportHelper.reportEventWithTime(
                        getContext(), mAdsObject, "VIDEO_AUTO_PLAY",
                        (int) mAdsObject.getPlayTime(), mAdsObject.native_material.duration,
                        ""
                );
            }
            if (mPlayerView != null) {
                mPlayerView.start(1);
            } else if (mTrdPlayerView != null) {
                // Automatic starts use type 1, set before the start report so it carries that
                // type.
                mTrdPlayerType = 1;
                mVideoReporter.reportStart((int) (mDuration / 1000), 1,
                        mTrdPlayerType
                );
                trdPlayerViewStartPlayback();
            }
        }
    }

    /**
     * Allows auto-play on Wi-Fi or with feature 309, but never with feature 325, which in
     * onTouchEvent makes a touch start playback instead. Any Throwable, including one from a null
     * active network, falls back to true.
     */
    public static boolean shouldVideoAutoStart(Context context, AdsObject ad) {
        boolean shouldAutoPlay = true;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo cinfo = cm.getActiveNetworkInfo();

            shouldAutoPlay = cinfo.getType() == ConnectivityManager.TYPE_WIFI
                    || (ad.getExpFeature().contains("309"));
            //外面传入的feature
            shouldAutoPlay = shouldAutoPlay && !ad.getExpFeature().contains("325");
        } catch (Throwable e) {
            e.printStackTrace();
            BugMan.AsyncReportException(VideoStyle.class, String.valueOf(e.getMessage()), e);
            shouldAutoPlay = true;
        }

        return shouldAutoPlay;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    /**
     * Must be set before initPlayIcon runs to affect the icon; init runs during construction.
     */
    public void setmPlayIconMode(int mode) {
        this.mPlayIconMode = mode;
    }

    /**
     * Forwards only when the third-party player exists; the internal player gets the listener
     * directly.
     */
    private void callBackVideoPosition(long position) {
        if (onVideoPlayingListener != null && mTrdPlayerView != null) {
            onVideoPlayingListener.onPlaying(position);
        }
    }

    /**
     * Returns -1 when neither player exists.
     */
    public long getCurrentPosition() {
        if (mPlayerView != null) {
            return mPlayerView.getFloatChamber();
        } else if (mTrdPlayerView != null) {
            return mTrdPlayerView.getCurrentPosition();
        }
        return -1;
    }

    /**
     * Adds a full-size background image once, covering the video until playback starts. It uses
     * the material's first bitmap when one exists and otherwise loads the ad's logo URL. The
     * SplashImageCallback it installs swaps the preview, icon and end view on start, stop and
     * finish.
     */
    private void initPreview() {
        if (previewImage == null) {
            previewImage = new ImageView(getContext());
            ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
            );
            previewImage.setLayoutParams(lp);
            this.addView(previewImage);
        }

        List<Bitmap> bl = null;
        try {
            bl = mAdsObject.getNativeMaterial().getBmpReference();
        } catch (NoSuchMaterialException ex) {
            ex.printStackTrace();
        }
        Bitmap bitmap = null;
        if (!ICliUtils.ContainerUtils.isEmptyCollection(bl)) {
            bitmap = bl.get(0);
        }

        // 若获取首帧成功则用图片之直接当背景;否则使用loader加载背景
        if (bitmap != null && !TextUtils.isEmpty(bitmap.toString())) {
            drawable = new BitmapDrawable(this.getContext().getResources(), bitmap);
            previewImage.setBackgroundDrawable(drawable);
        } else {
            com.elvenor.advlib.__remote__.framework.ImageLoader.get()
                    .load(mAdsObject.getLogoUrl())
                    .into(new BitmapCallback<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap) {
                            drawable = new BitmapDrawable(PlayerDeck.this.getContext().getResources(), bitmap);
                            previewImage.setBackgroundDrawable(drawable);
                        }
                    });
        }

        // Goes to the internal player when present; on the third-party path it is stored in
        // splashImageCallback.
        setSplashImage(new MPlayerView.SplashImageCallback() {
            @Override
            public void onStart() {
                if (previewImage != null) {
                    previewImage.setVisibility(GONE);
                }
                // mEndView and mPlayIconView are dereferenced without checks; both exist once init
                // has finished.
                if (mEndView.getVisibility() == VISIBLE) {
                    mEndView.setVisibility(INVISIBLE);
                }
                if (mPlayIconView.getVisibility() == VISIBLE) {
                    mPlayIconView.setVisibility(GONE);
                }
            }

            @Override
            public void onStop() {
                if (previewImage != null) {
                    previewImage.setVisibility(VISIBLE);
                }
                // On stop the icon is made visible again so the user can restart playback.
                if (mPlayIconView.getVisibility() != VISIBLE) {
                    mPlayIconView.setVisibility(VISIBLE);
                }
            }

            @Override
            public void onFinish() {
                if (previewImage != null) {
                    previewImage.setVisibility(VISIBLE);
                }
                // On finish the end view is forced visible and the icon hidden, and
                // mVideoPlayListener also receives onPlayEnd.
                if (mEndView.getVisibility() != VISIBLE) {
                    mEndView.setVisibility(VISIBLE);
                }
                if (mPlayIconView.getVisibility() == VISIBLE) {
                    mPlayIconView.setVisibility(GONE);
                }
                if (null != mVideoPlayListener) {
                    mVideoPlayListener.onPlayEnd();
                }
            }
        });
    }

    /**
     * Does nothing while the video manager is enabled and its webview player is visible. After
     * starting, feature 316 requests audio focus; otherwise focus is released.
     */
    public void trdPlayerViewStartPlayback() {
        if (mAdsObject.isEnableVideoManager() && VideoManager.getInstance().isWebviewPlayerVisible()) {
            return;
        }

        if (mTrdPlayerView != null) {
            mTrdPlayerView.startPlayback();
            if (mAdsObject.isEnableVideoManager()) {
            }


            if (mAdsObject.getExpFeature().contains("316")) {
                requestAudioFocus();
            } else {
                abandonAudioFocus();
            }
        }
    }

    private void splashImageCallStart() {
        if (splashImageCallback != null) {
            splashImageCallback.onStart();
        }
    }

    private void splashImageCallStop() {
        if (splashImageCallback != null) {
            splashImageCallback.onStop();
        }
    }

    private void splashImageCallFinish() {
        if (splashImageCallback != null) {
            splashImageCallback.onFinish();
        }
    }

    /**
     * For the third-party player, automatic focus handling is turned off before the request, so
     * the player does not take or release focus by itself.
     */
    public void requestAudioFocus() {
        try {
            if (mTrdPlayerView != null) {
                // 关闭自动获取声音焦点后手动请求
                mTrdPlayerView.evaluateCommand("QKM_SET_AUTO_AUDIO_FOCUS", new Boolean(false));
                mTrdPlayerView.evaluateCommand("QKM_REQUEST_AUDIO_FOCUS");
            } else if (mPlayerView != null) {
                mPlayerView.requestAudioFocus();
            }

        } catch (Throwable t) {
            t.printStackTrace();
            BugMan.AsyncReportException(this, t);
        }
    }

    /**
     * Turns automatic focus off the same way before releasing, for the third-party player.
     */
    public void abandonAudioFocus() {
        try {
            if (mTrdPlayerView != null) {
                mTrdPlayerView.evaluateCommand("QKM_SET_AUTO_AUDIO_FOCUS", new Boolean(false));
                mTrdPlayerView.evaluateCommand("QKM_RELEASE_AUDIO_FOCUS");
            } else if (mPlayerView != null) {
                mPlayerView.abandonAudioFocus();
            }

        } catch (Throwable t) {
            t.printStackTrace();
            BugMan.AsyncReportException(this, t);
        }
    }

    /**
     * The internal player restarts through reanimate(1) and fires the onStart overlay callback;
     * the third-party player restarts without a start report. The end view is hidden in both
     * cases.
     */
    public void replay() {
        if (mPlayerView != null) {
            mPlayerView.reanimate(1);
            splashImageCallStart();
        } else if (mTrdPlayerView != null) {
            trdPlayerViewStartPlayback();
        }

        mEndView.setVisibility(INVISIBLE);
    }

    public void reportPlayTime() {
        MPlayerView.reportPlayTime(getContext(), mAdsObject);
    }

    /**
     * Sends the current play time and material duration in seconds for incite videos.
     */
    public void reportIncitePlayTime() {
        InciteVideoReportHelper.reportEventWithTime(
                getContext(), mAdsObject, "REPORT_VIDEO_PLAY_TIME",
                (int) mAdsObject.getPlayTime(), mAdsObject.native_material.duration,
                ""
        );
    }

    /**
     * For the internal player, mute and unmute go through setVolume with 0 or 1, so feature 316
     * and the prepare deferral apply; the third-party player gets mute commands.
     */
    public void setMute(boolean isMute) {
        if (isMute) {
            if (mPlayerView != null) {
                setVolume(0);
            } else if (mTrdPlayerView != null) {
                mTrdPlayerView.evaluateCommand("QKM_MUTE");
            }
        } else {
            if (mPlayerView != null) {
                setVolume(1);
            } else if (mTrdPlayerView != null) {
                mTrdPlayerView.evaluateCommand("QKM_UNMUTE");
            }
        }
    }

    /**
     * Applies only to the internal player.
     */
    public void setAutoPlay(boolean autoPlay) {
        if (mPlayerView != null) {
            mPlayerView.setAutoPlay(autoPlay);
        }
    }

    /**
     * Stops and rewinds to 0 without sending play-time reports or releasing audio focus, unlike
     * killPlayback.
     */
    public void stopPlay() {
        if (mPlayerView != null) {
            mPlayerView.stopPlayback();
            mPlayerView.seekTo(0);
        } else if (mTrdPlayerView != null) {
            mTrdPlayerView.stopPlayback();
            mTrdPlayerView.seekTo(0);
        }
    }

    public void pausePlay() {
        if (mPlayerView != null) {
            mPlayerView.pause();
        } else if (mTrdPlayerView != null) {
            mTrdPlayerView.pause();
        }
    }

    public void seekTo(int position) {
        if (mPlayerView != null) {
            mPlayerView.seekTo(position);
        } else if (mTrdPlayerView != null) {
            mTrdPlayerView.seekTo(position);
        }
    }

    /**
     * Resumes without a start report or audio-focus handling.
     */
    public void recoveryPlay() {
        if (mPlayerView != null) {
            mPlayerView.start();
        } else if (mTrdPlayerView != null) {
            mTrdPlayerView.startPlayback();
        }
    }

    /**
     * Only the third-party player has anything to recycle here.
     */
    public void recyclePlay() {
        if (mTrdPlayerView != null) {
            mTrdPlayerView.recycle();
        }
    }

    public boolean isThirdPlayerView() {
        return mTrdPlayerView != null;
    }

    public void setVideoPlayListener(VideoPlayListener videoPlayListener) {
        this.mVideoPlayListener = videoPlayListener;
    }

    /**
     * Starts at once without the network and feature checks of realPlay; the third-party start is
     * reported with type 1.
     */
    public void startPlay() {
        if (mPlayerView != null) {
            mPlayerView.start(1);
        } else if (mTrdPlayerView != null) {
            mTrdPlayerType = 1;
            mVideoReporter.reportStart((int) (mDuration / 1000), 1,
                    mTrdPlayerType
            );
            trdPlayerViewStartPlayback();
        }
    }

    @Override
    public void play() {
        // Starts only when the app controls video, the reverse of setVideoAutoStart, and still
        // goes through shouldVideoAutoStart.
        Log.i("cpc_sdk_msg", "playdeck appstart = " + mAdsObject.isEnableAppControlVideo());
        if (mAdsObject.isEnableAppControlVideo()) {
            realPlay();
        }
    }

    @Override
    public void stop() {
        killPlayback();
    }

    @Override
    public void pause() {
        pausePlay();
    }

    /**
     * Reset is the same as stop: killPlayback, with no rewind.
     */
    @Override
    public void reset() {
        stop();
    }

    @Override
    public void resume() {
        if (mPlayerView != null) {
            mPlayerView.resume();
        } else if (mTrdPlayerView != null) {
            mTrdPlayerView.resume();
        }
    }

    /**
     * Recycles the third-party player; the internal player is only stopped.
     */
    @Override
    public void recycle() {
        if (mTrdPlayerView != null) {
            mTrdPlayerView.recycle();
        } else if (mPlayerView != null) {
            killPlayback();
        }
    }

    @Override
    public boolean isPlaying() {
        // False when neither player exists.
        if (mPlayerView != null) {
            return mPlayerView.isPlaying();
        } else if (mTrdPlayerView != null) {
            return mTrdPlayerView.isPlaying();
        }
        return false;
    }

    /**
     * Lazily builds one poller, using double-checked creation under this lock, and posts it only
     * when it is not already running, so repeated playback starts never run two copies. Its
     * callback stores the play time in seconds; with feature 10006 it also forwards positions from
     * the first 5 seconds to onVideoPlayingListener on the main thread.
     */
    private void startAdsObjectHelperRunnable(final TrdPlayerView trdPlayerView) {
        if (runnable == null) {
            synchronized (this) {
                if (runnable == null) {
                    runnable = new AdsObjectHelper.MRunnable(trdPlayerView) {
                        @Override
                        public void callBack(int position) {
                            mAdsObject.setPlayTime(position / 1000);
                            if (mAdsObject.getExpFeature().contains("10006") && position / 1000 <= 5) {
                                PlayerDeck.this.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            callBackVideoPosition(position);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    };
                }
            }
        }
        synchronized (this) {
            if (runnable != null && !runnable.isRunning()) {
                runnable.setRunning(true);
                PlayerDeck.this.post(runnable);
            }
        }
    }

    /**
     * Asks the VideoManager to pause its other pooled players.
     */
    public void pauseOtherTrdPlayerdeck() {
        if (mTrdPlayerView != null) {
            VideoManager.getInstance().pauseOthersPlayers(mTrdPlayerView);
        }
    }

    /**
     * Read by addEndView; "incitevideoendview1" selects InciteVideoEndView.
     */
    public void setEndViewStyle(String style) {
        this.endViewStyle = style;
    }

    /**
     * Called when playback starts or reaches its end, on both player paths.
     */
    public interface VideoPlayListener {
        void onPlayStart();

        void onPlayEnd();
    }

    /**
     * Receives positions in ms from the third-party poller.
     */
    public interface OnVideoPlayingListener {
        void onPlaying(long position);
    }

    /**
     * Called from the third-party completion path when the end view is shown.
     */
    public interface OnVideoFinishListener {
        void onFinish();
    }
}
