/*
 * Hosts an ad landing page in a WebView, tracks how it loads and when the user leaves, and turns
 * page downloads into managed APK installs. loadUrl records the target and start time and sends a
 * begin report. It then either loads HTTP content or hands other schemes to native handlers.
 * ADWebViewClient and ADWebChromeClient report success, redirects, HTTP and network errors, show
 * the bundled error page, inject tracking scripts and drive the progress bar. Every report goes
 * through Ch4omeLiteAsyncReportOpt and is dropped until passSelf supplies the AdsObject.
 * WebViewDownloadListener builds a DownloadMan and forwards progress and completion to the
 * WebViewEventListener, and force_stop releases the page once.
 */
package com.elvenor.advlib.__remote__.framework.Ch4omeFw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.core.clicache.universe.UniBundle;
import com.elvenor.advlib.__remote__.core.config.GlobalConfig;
import com.elvenor.advlib.__remote__.core.coreutils.CoreConstant;
import com.elvenor.advlib.__remote__.core.coreutils.helper.ADBrowserHelper;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;
import com.elvenor.advlib.__remote__.core.magicpto.ProtoProcessor;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.Ch4omeFw.view.IWebviewProxy;
import com.elvenor.advlib.__remote__.framework.DownloadMan;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.WebDownloadMan;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.notification.DownloadNotification;
import com.elvenor.advlib.__remote__.misc.CaptureMan;
import com.elvenor.advlib.__remote__.misc.innosa.InnoSAReportMan;
import com.elvenor.advlib.__remote__.misc.innosa.body.ReportBodyBase;
import com.elvenor.advlib.__remote__.misc.trdparty.tencent.QQDLHelper;
import com.elvenor.advlib.__remote__.ui.behavior.event.EventHelper;
import com.elvenor.advlib.__remote__.ui.elements.InciteDialog;
import com.elvenor.advlib.__remote__.ui.incite.GuideToAppstoreDialog;
import com.elvenor.advlib.__remote__.ui.incite.HttpLite;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;

/**
 最简版本的ch4omelike，用于落地页加载
 */


public class Ch4omeLite extends WebView implements ICh4omeLike, IWebviewProxy {
    /**
     * Message codes for the shared sHandler. Three of the WX codes also serve as their own delays
     * in milliseconds when scheduled: 0x1388 is 5000, 0x2710 is 10000 and 0x3A98 is 15000.
     * MEANTIME is posted after 1 ms.
     */
    public final static int MSG_STAYIN_WX = 0x2710;
    public final static int MSG_STAYIN_WX_SHORT = 0x1388;
    public final static int MSG_STAYIN_WX_LONG = 0x3A98;
    public final static int MSG_STAYIN_WX_MEANTIME = 0x0001;
    /**
     * The dialer codes are only message identifiers. Their delays are borrowed from
     * MSG_STAYIN_WX_SHORT and MSG_STAYIN_WX, so the dialer short and plain reports fire at 5000
     * and 10000 ms.
     */
    public final static int MSG_STAYIN_DIALER = 0xF0010000;
    public final static int MSG_STAYIN_DIALER_SHORT = 0xF0005000;
    public final static int MSG_STAYIN_DIALER_MEANTIME = 0xF0000001;
    public static final String DEFAULT_QTT_JS = "https://static.newsportal.example/npm/performance/performance.js";
	public static final String DEFAULT_TRACE_JS = "//cdn.adcdn.example/trace/trace.js?auto=1";

	/**
	 * Minimal HTML that __force__stop__ loads with loadData to blank the page. Because it bypasses
	 * loadUrl, no begin report is sent and current_url survives for the exit report.
	 */
	public static final String blankpage = "<title> </title>";

    /**
     * Bundled asset loaded by showErrorPage. onPageFinished compares against it, so finishing the
     * error page never counts as a successful landing.
     */
    public static final String DEFAULT_ERROR_PAGE = "file:///android_asset/www/error.html";

    public static final String ERROR_AD_PAGE = "http://cfg.adhost.example/reqhd?adslotid=7946320";

    protected AdsObject datamodel = null;
    private JSCallback mJSCallback;
    private boolean isJSLoadSuccess = false;
    /**
     * One handler on the main looper is shared by all instances, so stay reports are built on the
     * UI thread. Every non-zero message must carry its Ch4omeLite in obj. What 0 removes every
     * pending message and callback on the handler, including those queued for other instances.
     */
    public final static Handler sHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                removeCallbacksAndMessages(null);
                return;
            }
            Ch4omeLite target = (Ch4omeLite) msg.obj;
            if (target == null) {
                Log.e("Ch4omeLite", "BUG: send non-empty message to sHandler with a null Message.obj!");
                return;
            }
            // Each stay code maps to one report with an empty URL and no user action, so op2 is
            // the empty string rather than the page URL.
            switch (msg.what) {
                case MSG_STAYIN_DIALER:
                    target.Ch4omeLiteAsyncReport("", REPORT_USER_STAYINDEALER, "NONE");
                    break;
                case MSG_STAYIN_DIALER_SHORT:
                    target.Ch4omeLiteAsyncReport("", REPORT_USER_STAYINDEALER_SHORT, "NONE");
                    break;
                case MSG_STAYIN_DIALER_MEANTIME:
                    target.Ch4omeLiteAsyncReport("", REPORT_USER_STAYINDEALER_MEANTIME, "NONE");
                    break;
                case MSG_STAYIN_WX_LONG:
                    target.Ch4omeLiteAsyncReport("", REPORT_USER_STAYINWX_LONG, "NONE");
                    break;
                case MSG_STAYIN_WX:
                    target.Ch4omeLiteAsyncReport("", REPORT_USER_STAYINWX, "NONE");
                    break;
                case MSG_STAYIN_WX_SHORT:
                    target.Ch4omeLiteAsyncReport("", REPORT_USER_STAYINWX_SHORT, "NONE");
                    break;
                case MSG_STAYIN_WX_MEANTIME:
                    target.Ch4omeLiteAsyncReport("", REPORT_USER_STAYINWX_MEANTIME, "NONE");
                    break;
            }
        }
    };

    /**
     * Report keys sent as op1. REPORT_LANDPAGE_ERR is only a prefix: onReceivedHttpError appends
     * the HTTP status to it, so 404 gives REPORT_LANDPAGE_404. The catch blocks send the literal
     * "REPORT_LANDPAGE_ERR" as a separate key.
     */
    public final static String REPORT_LANDPAGE_OK = "REPORT_LANDPAGE_OK";
    public final static String REPORT_LANDPAGE_REDIRECT = "REPORT_LANDPAGE_REDIRECT";
    public final static String REPORT_LANDPAGE_BEGIN = "REPORT_LANDPAGE_BEGIN";
    public final static String REPORT_LANDPAGE_ERR = "REPORT_LANDPAGE_";
    public final static String REPORT_LANDPAGE_DPLINK = "REPORT_LANDPAGE_DPLINK";
    public final static String REPORT_LANDPAGE_BADURL = "REPORT_LANDPAGE_BADURL";
    public final static String REPORT_LANDPAGE_INVALID_URL = "REPORT_LANDPAGE_INVALID_URL";
    public final static String REPORT_LANDPAGE_EXIT = "REPORT_LANDPAGE_EXIT";
    public final static String REPORT_VLP_ENTER_SEEK = "REPORT_VLP_ENTER_SEEK";
    public final static String REPORT_VLP_EXIT_SEEK = "REPORT_VLP_EXIT_SEEK";
    public final static String REPORT_USER_CHOOSE_RIGHT = "REPORT_USER_CHOOSE_RIGHT";
    public final static String REPORT_USER_ADD_COIN = "REPORT_USER_ADD_COIN";
    public final static String REPORT_USER_ADD_COIN_REPEAT = "REPORT_USER_ADD_COIN_REPEAT";
    public final static String REPORT_USER_STAYINWX = "REPORT_USER_STAYINWX";
    public final static String REPORT_USER_STAYINDEALER = "REPORT_USER_STAYINDEALER";
    public final static String REPORT_USER_STAYINWX_SHORT = "REPORT_USER_STAYINWX_SHORT";
    public final static String REPORT_USER_STAYINWX_LONG = "REPORT_USER_STAYINWX_LONG";
    public final static String REPORT_USER_STAYINDEALER_SHORT = "REPORT_USER_STAYINDEALER_SHORT";
    public final static String REPORT_USER_STAYINWX_MEANTIME = "REPORT_USER_STAYINWX_MEANTIME";
    public final static String REPORT_USER_STAYINDEALER_MEANTIME = "REPORT_USER_STAYINDEALER_MEANTIME";
    public final static String REPORT_USER_UNCARE_CLICK = "REPORT_USER_UNCARE_CLICK";
    public final static String REPORT_ICON_STAYINWX = "REPORT_ICON_STAYINWX";
    public final static String REPORT_ICON_STAYINWX_SHORT = "REPORT_ICON_STAYINWX_SHORT";
    public final static String REPORT_ICON_STAYINWX_LONG = "REPORT_ICON_STAYINWX_LONG";
    public final static String REPORT_ICON_STAYINWX_MEANTIME = "REPORT_ICON_STAYINWX_MEANTIME";
    public static final String REPORT_TRACEJS_PREPARE = "REPORT_TRACEJS_PREPARE";
    public static final String REPORT_TRACEJS_WILL_LOAD = "REPORT_TRACEJS_WILL_LOAD";
    public final static String REPORT_USER_CLICK_MAKEUP_AD = "REPORT_USER_CLICK_MAKEUP_AD";
    public static final String REPORT_CACHE_LOCAL_HTML = "REPORT_CACHE_LOCAL_HTML";
    public static final String REPORT_LANDPAGE_RELOAD = "REPORT_LANDPAGE_RELOAD";
    public static final String REPORT_LANDPAGE_BEFORE_USING_WEBVIEW="REPORT_LANDPAGE_BEFORE_USING_WEBVIEW";
    public static final String REPORT_LANDPAGE_INIT_WEBVIEW="REPORT_LANDPAGE_INIT_WEBVIEW";

    /**
     * Subtracted from the screen height when onProgressChanged asks the listener to enlarge a page
     * that rendered collapsed.
     */
    private int CUSTOM_TITLE_HEIGHT = 0;
    private boolean USE_INTERNAL_ERROR_PAGE = true;
    /**
     * PAGE_LOAD_FINISH turns true after the first normal onPageFinished and nothing here clears
     * it, so the OK, REDIRECT and capture steps run once per view. PAGE_LOAD_NORMAL_FLAG is
     * re-armed by each loadUrl and cleared by any main-URL error.
     */
    private boolean PAGE_LOAD_FINISH = false;
    private boolean PAGE_LOAD_NORMAL_FLAG=false;
    /**
     * Construction context, used to start external activities and to build the JS callback and
     * progress bar. Each constructor assigns it before onCh4omeLiteInit because the init code
     * reads it.
     */
    private Context grand = null;
    /**
     * Set by each loadUrl. Reports send the time elapsed since it as _t, and force_stop measures
     * its 3000 ms window from it.
     */
    private long begin_time = 0;

    private ProgressBar pbar;
    /**
     * Cleared by the first force_stop, so any later call returns early.
     */
    private boolean ALIVE_FLAG = true;

    private DownloadMan mDownloadMan;
    private boolean isAllowWebPageChangeTitle = true;
    private boolean isJumpToWX=false;

    /**
     * Cancelled in onDetachedFromWindow; this class never creates it.
     */
    protected Timer addCoinTimer;
    protected String timerUrl;
    protected long startTime;
    protected String startUrl;
    protected String pageTitle;

    private InciteDialog mDialog = null;
    public Ch4omeLite(Context context) {
        super(context);
        grand = context;
        onCh4omeLiteInit();
    }

    public Ch4omeLite(Context context, AttributeSet attr) {
        super(context, attr);
        grand = context;
        onCh4omeLiteInit();
    }

    public Ch4omeLite(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        grand = context;
        onCh4omeLiteInit();
    }

    @Override
    public void passSelf(AdsObject sobject) {
        // Until this runs, datamodel is null. In that state every report is silently dropped and
        // downloads fall back to a plain ACTION_VIEW.
        datamodel = sobject;
        dataReady();
    }

    @Override
    public AdsObject getAdsObject(){
		return  datamodel;
    }

    /**
     * 如果有特殊初始化的话在这里写
     */
    protected void dataReady() {
        // mJSCallback is created in onCh4omeLiteInit, so after construction this hands the ad
        // model to the page-side bridge. An override that skips super loses that link.
        if(null != mJSCallback) {
            mJSCallback.setDatamodel(datamodel);
        }
    }

    /**
     * 若此开关为true，则允许在网页端修改Webview的标题，反之禁止修改
     * @param isAllow
     */
    public void setAllowWebPageChangeTitle(boolean isAllow){
        isAllowWebPageChangeTitle = isAllow;
    }

    @Override
    public void setWebViewEventListener(WebViewEventListener listener) {
        mListener = listener;
    }

    @Override
    public void setTopPadding(int number) {
        CUSTOM_TITLE_HEIGHT = number;
    }
    /**
     * -1 means no position is set. The values are stored so popups later created by
     * invokeIncitePopup get them, and they are also pushed to a popup already showing.
     */
    private int mDialogLocX = -1, mDialogLocY = -1;
    public void setInciteDialogLocX(int x){
        if(mDialog != null){
            mDialog.setDialogLocationX(x);
        }
        mDialogLocX = x;
    }
    @Override
    public void setInciteDialogLocY(int y){
        if(mDialog != null){
            mDialog.setDialogLocationY(y);
        }
        mDialogLocY = y;
    }

    /**
     * Builds and shows the coin popup for the current ad, using the coin value from getCoin and
     * any stored coordinates. Returns null when there is no ad model or construction throws; the
     * exception is reported to BugMan.
     */
    private InciteDialog invokeIncitePopup() {
        try{
            if (datamodel != null) {
                int coin = getCoin();
                InciteDialog idialog = new InciteDialog(getContext(), coin, datamodel);
                if(mDialogLocX != -1){
                    idialog.setDialogLocationX(mDialogLocX);
                }
                if(mDialogLocY !=-1){
                    idialog.setDialogLocationY(mDialogLocY);
                }
                idialog.show();
                return idialog;
            }
        }catch (Exception e){
            e.printStackTrace();
            BugMan.AsyncReportException(this,String.valueOf(e.getMessage()),e);
        }
        return null;
    }

    private WebViewEventListener mListener;

    protected final void setGrantContentTitle(String title) {
        // Titles reach this only from onReceivedTitle, and only while isAllowWebPageChangeTitle is
        // true.
        if (mListener != null) {
            mListener.onTitleAvailable(this, title, new Bundle());
        }
    }

    /**
     * 重新可见时清除停留统计消息；若之前跳出到外部应用，通知页面已返回
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // Becoming visible cancels the pending stay reports, so only the thresholds already passed
        // get reported. For example, coming back 7 s after a weixin jump sends MEANTIME and SHORT,
        // and the 10 s and 15 s reports are dropped.
        if(visibility==VISIBLE){
            sHandler.sendEmptyMessage(0);
        }
        if (visibility == android.view.View.VISIBLE && isJumpToWX) {
            isJumpToWX = false;
            try {
                // Goes through super.loadUrl so current_url, the timers and the begin report are
                // left untouched.
                super.loadUrl("javascript:window.cpcJs.backClient();");
            } catch (Exception e) {
                e.printStackTrace();
                BugMan.AsyncReportException(this, String.valueOf(e.getMessage()), e);
            }
        }
    }

    /**
     * URL of the last loadUrl call. isSameUrl compares against it to tell main-page events from
     * subresources and redirects.
     */
    protected String current_url = "";
    private long mClickTime;

    @Override
    public void loadUrl(String url) {
        current_url = url;
        if (mJSCallback != null) {
            mJSCallback.setTargetUrl(current_url);
        }
        begin_time = System.currentTimeMillis();
        // The first load takes the click time unless setClickTime supplied a positive value
        // earlier. Later loads keep it, so opt_click_to_now spans the whole session.
        if (mClickTime <=0){
            mClickTime = begin_time;
        }
        PAGE_LOAD_NORMAL_FLAG=true;
        // Three-way split. A URL under four characters is reported invalid and not loaded. A
        // non-null URL not starting with http (which covers https) or javascript is treated as a
        // deep link. Anything else, including null, goes to the WebView.
        if (url != null && url.length() < 4) {
            Log.e("Ch4omeLite", "bad protocol");
            Ch4omeLiteAsyncReport(current_url, REPORT_LANDPAGE_INVALID_URL, "NONE");
        } else if (url != null && (!url.substring(0, 4).equals("http") && !url.startsWith("javascript"))) {
            Ch4omeLiteAsyncReport(current_url, REPORT_LANDPAGE_DPLINK, "NONE");
            Intent intent = null;
            Log.i("loadUrl", "\"" + url + "\" is not a HTTP-based protocol request, use default system configuration.");
            // aiclkdp URLs are tried with MagicJumper first and fall back to ACTION_VIEW if it
            // fails. With no ad model, no intent is built and nothing is started.
            if (url.startsWith("aiclkdp://")) {
                Log.i("Ch4omeLite", "aiclkdp protocol matches, perform native jump");
                if (this.datamodel != null) {
                    if (!ICliUtils.MagicJumper.aiclkdpHandle(getContext(), url, datamodel)) {
                        Log.i("Ch4omeLite", "failed to parse deeplink, fallback to action_view");
                        Uri uri = Uri.parse(url);
                        intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(uri);
                    } else {
                        intent = null;
                    }
                }
            } else {
                Uri uri = Uri.parse(url);
                intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(uri);
            }

            try {
                if (intent != null) {
                    // Started from grand, so a non-Activity context relies on
                    // FLAG_ACTIVITY_NEW_TASK, which both intents built in this branch set.
                    grand.startActivity(intent);
                }
            } catch (Exception e) {
                BugMan.AsyncReportException(this, e.getMessage(), e);
            }
            // Called without a null check, so a listener must be set before a deep link is loaded.
            // It tells the host that the WebView itself will show nothing for this request.
            mListener.onCh4omeRequestFinish(this);
        } else {
            Ch4omeLiteAsyncReport(current_url, REPORT_LANDPAGE_BEGIN, "NONE");
            if (mListener != null)
                mListener.onLoadBegin(this, current_url);
            // The hook runs after the begin report and the listener callback, and before the
            // WebView starts loading.
            beforeloadUrl(url);
            super.loadUrl(url);
        }
    }

    /**
     * 供子类覆写，在子类中各自增加自己的一些处理手段方式
     * @param url
     */
    protected void beforeloadUrl(String url){
    };

    @Override
    public void realLoadURL(String url) {
        // Loads without updating current_url, the timers or the reports. showErrorPage uses it so
        // the error page is not mistaken for a new landing.
        super.loadUrl(url);
    }


    @Override
    public void Ch4omeLiteAsyncReport(String webview_action, String user_action) {
        // Short form that uses current_url as op2.
        Ch4omeLiteAsyncReport(String.valueOf(current_url), webview_action, user_action);
    }

    @Override
    public void Ch4omeLiteAsyncReport(String url, String webview_action, String user_action) {
        long current_time = System.currentTimeMillis();
        Ch4omeLiteAsyncReportOpt(url, webview_action, user_action, current_time);
    }

    public void Ch4omeLiteAsyncReportOpt(final String url, final String webview_action, final String user_action, final long current_time) {
        /**
         * 在主线程中且全局配置打开了异步上报开关时，切换到工作线程上报
         */
        if (Looper.myLooper() == Looper.getMainLooper() && GlobalConfig.getInstance().isWebOptReportSwitchNewVersion()) {
            HttpLite.get().execute(new Runnable() {
                @Override
                public void run() {
                    Ch4omeLiteAsyncReportOpt(url, webview_action, user_action, current_time);
                }
            });
            return;
        }

        AdsObject model = getAdsObject();

        // With no ad model, nothing is reported at all.
        if (model != null) {
            Map<String, String> report_string = new HashMap<String, String>();
            report_string.put("op1", webview_action);
            report_string.put("op2", String.valueOf(url));
            // Empty and "NONE" user actions are left out of op3.
            if (!TextUtils.isEmpty(user_action) && !"NONE".equals(user_action))
                report_string.put("op3", String.valueOf(user_action));
            String memberid = (String) model.getStash("memberid");
            if (!TextUtils.isEmpty(memberid)) {
                report_string.put("opt_memberid", memberid);
            }
            // Milliseconds since the last loadUrl: a begin time of 1000 and an event at 3500 give
            // "2500". For stay reports this includes the time spent outside the app.
            report_string.put("_t", String.valueOf(current_time - begin_time));
            if (!TextUtils.isEmpty(model.getAppName())) {
                report_string.put("opt_appname", model.getAppName());
            }
            if (!TextUtils.isEmpty(model.getPackageName())) {
                report_string.put("opt_package", model.getPackageName());
            }
            if (mClickTime > 0){
                report_string.put("opt_click_to_now",String.valueOf(current_time-mClickTime));
            }
            if (model.native_material != null) {
                report_string.put("opt_siteid", String.valueOf(model.native_material.site_id));
            }
            report_string.put("opt_isx5", "0");
            // "1" when the report was moved to a worker thread, "0" when it was built on the main
            // thread.
            report_string.put("opt_isasyn",(Looper.myLooper() == Looper.getMainLooper())?"0":"1");
            report_string.put("opt_global_instance",GlobalConfig.getInstance().isWebOptInstanceSwitchNewVersion()?"1":"0");
            // The receive tag is "lpload" unless the ad stash supplies alter_rcv_tag.
            NetUtils.AsyncRcvReport(getContext(), model, model.getStash("alter_rcv_tag", "lpload"), report_string);
        }

    }

    /**
     * 覆写进去的，都要记得自己控制好构造方法的调用内容，否则就会出现重复数据被初始化。
     */
    protected void onCh4omeLiteInit() {

        // Switches to software rendering for one device brand, and only on SDK 22 to 24.
        if (ICliUtils.IdiotBrandChecker.isOppo()) {
            Log.i("Ch4omeLite", "Manufacturer = OPPO detected");
            if (android.os.Build.VERSION.SDK_INT >= 22 && android.os.Build.VERSION.SDK_INT < 25) {
                Log.i("Ch4omeLite", "brand=OPPO, SDK_INT=" + String.valueOf(android.os.Build.VERSION.SDK_INT) + ", disable hardware accelerate for webview sane.");
                setLayerType(View.LAYER_TYPE_SOFTWARE,null);
            }
        }
        /*插入js*/
        mJSCallback = new JSCallback(grand, this);
        // Exposes mJSCallback to page scripts as window.cpcAndroid. JSBridgeRegister then adds
        // further bridges to the same view.
        addJavascriptInterface(mJSCallback, "cpcAndroid");

        JSBridgeRegister.addAppJavascriptInterfaces(this);

        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheEnabled(true);
        // The app cache and web databases share the application's cache directory.
        String webview_cache_path = getContext().getCacheDir().getAbsolutePath();
        webSettings.setAppCachePath(webview_cache_path);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDatabasePath(webview_cache_path);

        String user_agent = webSettings.getUserAgentString();
        // Appends a client marker to the stock user agent, so servers can tell requests from this
        // view apart.
        user_agent += " clicash_android v=" + "1.849-spe2";
        webSettings.setUserAgentString(user_agent);

        if (Build.VERSION.SDK_INT >= 21) {
            Log.i("Ch4omeLite", "Mixed content in compatibility mode, no http scripts (above lolipop)");
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Enables remote debugging only on API 19+, and only for unstable builds or two specific
        // package ids.
        if (Build.VERSION.SDK_INT >= 19
                && (CoreConstant.UNSTABLE_VERSION
                || "com.aiclk.browserdemo.debug".equals(getContext().getPackageName())
                || "com.elvenor.advqtt".equals(getContext().getPackageName()))) {
            Log.i("Ch4omeLite", "Ch4omeLite enable debugging in this instance");
            setWebContentsDebuggingEnabled(true);
        }

        try {
            // Opening the asset checks that the error page is bundled; the stream is closed
            // immediately since only its presence matters.
            InputStream errorPage = getContext().getResources().getAssets().open("www/error.html");
            if (errorPage != null) {
                errorPage.close();
                USE_INTERNAL_ERROR_PAGE = true;
            } else {
                USE_INTERNAL_ERROR_PAGE = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            BugMan.AsyncReportException(this, e.getMessage(), e);
        }

        setBackgroundColor(0xFFFFFFFF);

        /* 添加一个进度条 */
        pbar = new ProgressBar(grand,null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 8);
        pbar.setLayoutParams(lp);

        setBackgroundColor(0xFFFFFFFF);
        ViewGroup.LayoutParams wwlp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(wwlp);
        /* webview资源对接设置 */
        setWebChromeClient(new ADWebChromeClient());
        /* 附加下载逻辑 */
        setDownloadListener(new WebViewDownloadListener());
        /* 提供webview对象可以抛出一些对接回调的方法 */
        setWebViewClient(new ADWebViewClient());

        addView(pbar);
    }

    private boolean isRedirect(String url) {
        // The landing is treated as redirected when the finished URL differs from current_url by
        // more than a trailing character.
        return !isSameUrl(url);
    }

    private boolean isSameUrl(String url) {
        return (url != null && (url.equals(current_url) || url.substring(0, url.length() - 1).equals(current_url)));
    }

    /**
     * 停止并释放当前落地页，只执行一次
     */
    @Override
    public void force_stop() {
        if (!ALIVE_FLAG) {
            Log.w("Ch4omeLite", "Already released ...");
            return;
        } else {
            ALIVE_FLAG = false;
        }
        // Leaving within 3000 ms of the last loadUrl while isJSLoadSuccess is false is reported as
        // an uncaring click. This happens before teardown, while current_url is still set.
        if ((System.currentTimeMillis() - begin_time) < 3000 && !isJSLoadSuccess) {
            Ch4omeLiteAsyncReport(current_url, REPORT_USER_UNCARE_CLICK, "NONE");
        }

        /* 真正的停止流程post到消息队列中执行 */
        post(new Runnable() {
            @Override
            public void run() {
                __force__stop__();
            }
        });
    }

    private void __force__stop__() {
        // 真正的force_stop实现.

        Log.i("Ch4omeLiteLite", "Stop performs anything and await further operation");

        // The download listener is removed first so a late download can no longer start. loadData
        // then replaces the page without passing through loadUrl.
        setDownloadListener(null);
        stopLoading();
        loadData(blankpage, "text/html; charset=UTF-8", null);
        /* 移除所有子视图 */
        removeAllViews();

        // The exit report uses the current_url kept from the last loadUrl.
        Ch4omeLiteAsyncReport(current_url, REPORT_LANDPAGE_EXIT, "NONE");

        /* 停顿100ms */
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putString("dead", "dead");
    }

    /**
     * 处理返回键
     *
     * @return true-已由webview自行处理，false-交由上层(Activity)处理
     */
    @Override
    public boolean keyDownEventCallBack() {
        // A shown app-store guide consumes the key before anything else. Returning true means the
        // key was handled here; false passes back to the Activity.
        if (isGuideToAppstore()) {
            return true;
        }
        if (canGoBack()) {
            /* 若页面没有全部加载完成，摧毁webview */
            if (!PAGE_LOAD_FINISH) {
                Log.i("Ch4omeLite", "The land page didn't load correctly in this session, send BACK event to activity instead of webview.");
                force_stop();
                return false;
            }
            goBack();
        } else {
            /* 没有后路则直接停止 */
            force_stop();
            return false;
        }
        return true;
    }

    @Override
    public boolean isGuideToAppstore() {
        boolean isGuide = false;
        long time_appAdd = UniBundle.getLong("sp_time_app_add");
        long time_guide = UniBundle.getLong("sp_time_guide_to_appstore");
        long time_chance = UniBundle.getLong("sp_chance_guide_to_appstore");
        // Eligible when the app-add or chance timestamp falls within one day and the guide time is
        // not today. The ad must also carry exp feature 409 for the dialog to show.
        if (!ICliUtils.DateUtils.isWithInDays(time_appAdd, 1) && !ICliUtils.DateUtils.isWithInDays(time_chance, 1)) {
            isGuide = false;
        } else {
            if (!ICliUtils.DateUtils.isToday(time_guide)) {
                isGuide = true;
            } else {
                isGuide = false;
            }
        }
        if (isGuide && datamodel != null && String.valueOf(datamodel.getExpFeature()).contains("409")) {
            GuideToAppstoreDialog guideDialog = new GuideToAppstoreDialog(getContext(), datamodel);
            guideDialog.show();

            // Stores the show time, which the isToday check reads on later presses.
            Date date = new Date();
            long time = date.getTime();
            UniBundle.putLong("sp_time_guide_to_appstore", time);

            // The trace hit is sent directly through HttpLite with its own keys, so it carries no
            // _t, op2 or the other fields Ch4omeLiteAsyncReportOpt adds.
            Map<String, String> map = new HashMap<>();
            map.put("t", "sdk_incite");
            map.put("op1", "SHOW_LANDPAGE_GUIDE_TO_APPSTORE");
            map.put("op3", datamodel.getStash("memberid", ""));
            map.put("opt_v", "1.849-spe2");
            map.put("opt_adslotid", "7220135");
            HttpLite.get().doGet("http://rcv.adhost.example/trace", map, null);
            return true;
        }
        return false;
    }

    private void loadTraceJsIfNeeded() {
        // Skipped for URLs that APKUtils.isChiTu accepts. Otherwise it injects the remote trace
        // script, or the default one when the config is empty, followed by the performance script.
        // onPageFinished calls it on every normal finish, so injection can repeat within a
        // session.
        if (current_url != null && !ICliUtils.APKUtils.isChiTu(current_url)) {
            String remoteTraceJs = GlobalConfig.getInstance().getChromeTraceJs();
            if (TextUtils.isEmpty(remoteTraceJs)) {
                Ch4omeHelper.injectJSSDK(this, DEFAULT_TRACE_JS);
            } else {
                Ch4omeHelper.injectJSSDK(this, remoteTraceJs);
            }
            Ch4omeHelper.injectJSSDK(this, DEFAULT_QTT_JS);
        }
    }

    /* ======================================================= */
    class ADWebChromeClient extends WebChromeClient {
        /**
         * Tell the host application the current title of the page.
         *
         * @param view  The WebView that initiated the callback.
         * @param title A String containing the new title of the document.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            // When page titles are disallowed, they are ignored entirely.
            if (isAllowWebPageChangeTitle){
                /*对于data数据形式不出标题*/
                try {
                    // Titles longer than 14 characters that begin with "data:text/html" are
                    // suppressed. A null title throws here and is reported from the catch block.
                    if (title.length() > 14 && title.substring(0, 14).equals("data:text/html")) {
                    } else {
                        setGrantContentTitle(title);
                    }
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                        Log.e("Ch4omeLite", "catch error in onReceivedTitle, report an error!");
                        Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_ERR", "In onReceivedTitle() ==> " + e.getMessage());
                    } catch (Exception err) {
                        err.printStackTrace();
                        Log.e("Ch4omeLite", "Damn...");
                    }
                }
            }
        }

        /**
         * Tell the host application the current progress of loading a page.
         *
         * @param view        The WebView that initiated the callback.
         * @param newProgress Current page loading progress, represented by
         *                    an integer between 0 and 100.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            try {
                if (newProgress == 100) {
                    int webview_height = Ch4omeLite.this.getHeight();
                    int webview_width = Ch4omeLite.this.getWidth();

                    Log.i("Ch4omeLite", "size rerange to h=" + String.valueOf(webview_height) + ", w=" + String.valueOf(webview_width));

                    // A page under 200 px tall at full progress is treated as collapsed. The
                    // listener is asked for the screen height minus CUSTOM_TITLE_HEIGHT, for
                    // example 1920 − 120 = 1800 px, with the width unchanged.
                    if (webview_height < 200) {
                        int custom_height = Ch4omeLite.this.getContext().getResources().getDisplayMetrics().heightPixels - Ch4omeLite.this.CUSTOM_TITLE_HEIGHT;
                        Log.i("Ch4omeLite", "Requesting rerange to h=" + String.valueOf(custom_height) + ", w=" + String.valueOf(webview_width));

                        // There is no null check on mListener here; if it is missing, the
                        // exception is caught below and reported as a landing error.
                        Ch4omeLite.this.mListener.onCh4omeResizing(Ch4omeLite.this, custom_height, webview_width);
                    }

                    pbar.setVisibility(View.GONE);
                /*关闭进度条*/
                } else {
                /*加载过程中进度条的显示*/
                    if (pbar.getVisibility() == View.GONE) {
                        pbar.setVisibility(View.VISIBLE);
                    }
                    pbar.setProgress(newProgress);
                }
            } catch (Exception e) {
                try{
                    e.printStackTrace();
                    Log.e("Ch4omeLite", "catch error in onProgressChanged, report an error!");
                    Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_ERR", "In onProgressChanged() ==> " + e.getMessage());
                } catch (Exception ee){
                    ee.printStackTrace();
                    Log.e("Ch4omeLite", "Damn...");
                }
            }

            super.onProgressChanged(view, newProgress);
        }
    }

    /* ======================================================= */
    class ADWebViewClient extends WebViewClient {

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
        }

        /**
         * Notify the host application of a resource request and allow the
         * application to return the data.
         *
         * @param view The {@link WebView} that is initiating the callback.
         * @param url  The raw url of the resource.
         * @return A {@link WebResourceResponse} containing the response information or null if the
         * WebView should load the resource itself.
         */
        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // A file that WebDownloadMan already holds for the URL is served as UTF-8 HTML
            // whatever its real type. URLs on the internal host are answered from ProtoProcessor's
            // result. Any exception falls through to normal loading.
            try {
                File webFile = (WebDownloadMan.getInstance().getDownloadedFile(url));
                if ((webFile != null) && (webFile.exists())) {
                    Ch4omeLiteAsyncReport(url, REPORT_CACHE_LOCAL_HTML, "NONE");
                    return new WebResourceResponse("text/html", "utf-8", new FileInputStream(webFile));
                } else if (url != null && url.startsWith("http://qukansdk_internal/")) {
                    return new WebResourceResponse("text/html", "UTF-8",
                            new ByteArrayInputStream(ProtoProcessor.doHandle(url).getProcessingResult().getBytes()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            try {
                // Finish events with no URL, or before any loadUrl has set current_url, are passed
                // through without reporting.
                if (url == null || current_url == null) {
                    super.onPageFinished(view, url);
                    return;
                }
                if (url.startsWith("data")) {
                    super.onPageFinished(view, url);
                    return;
                }

                /**
                 * 加载的是错误页面，或本次加载已出错时，直接返回，避免重复上报。
                 */
                if (DEFAULT_ERROR_PAGE.equals(url)||!PAGE_LOAD_NORMAL_FLAG) {
                    Log.i("Ch4omeLite","loading error page, ignore further operation.");
                    super.onPageFinished(view, url);
                    return;
                }

                // The first normal finish reports OK, and also a redirect if the final URL differs
                // from current_url.
                if (!PAGE_LOAD_FINISH) {
                    Ch4omeLiteAsyncReport(current_url, REPORT_LANDPAGE_OK, "NONE");
                    if (isRedirect(url)) {
                        Ch4omeLiteAsyncReport(current_url, REPORT_LANDPAGE_REDIRECT, "NONE");
                    }
                }

                try {
                    Log.i("Ch4omeLite", "Enforce loading trace.js");
                    // Runs on every normal finish, including later in-page navigations. Injection
                    // failures are reported separately under REPORT_LANDPAGE_TRACE.
                    Ch4omeLiteAsyncReport(current_url, REPORT_TRACEJS_PREPARE, "NONE");
                    loadTraceJsIfNeeded();
                } catch (Exception e) {
                    Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_TRACE", "" + e.getMessage());
                    e.printStackTrace();
                }

                if (mListener != null) {
                    mListener.onLoadFinish(Ch4omeLite.this, url, current_url);
                }

                // On the first finish, for features 801, 802 or 803, it picks the first click URL
                // on the http or https tracking host (empty if none is found or the lookup
                // throws). It then schedules CaptureMan 2000 ms later with both page URLs and the
                // search id.
                if (!PAGE_LOAD_FINISH && datamodel != null && (datamodel.getExpFeature().contains("801") || datamodel.getExpFeature().contains("802") || datamodel.getExpFeature().contains("803"))) {
                    String onClickUrl = "";
                    try {
                        for (String clkurl : datamodel.getNativeMaterial().clk) {
                            if (!TextUtils.isEmpty(clkurl) && (clkurl.startsWith("http://rcv.adhost.example") || clkurl.startsWith("https://rcv.adhost.example"))) {
                                onClickUrl = clkurl;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Ch4omeLite.this.postDelayed(new CaptureMan(Ch4omeLite.this, datamodel.getExpFeature(), new ICliUtils.MapFactory<String, String>().append("current_url", current_url)
                            .append("onok_url", String.valueOf(url))
                            .append("search_id", datamodel.getSearchID())
                            .append("onclk", onClickUrl).getMap()), 2000);
                }

                // Set only after all first-finish work, so an exception above leaves it false and
                // the next finish tries again.
                PAGE_LOAD_FINISH = true;
            } catch (Exception e) {
                try{
                    e.printStackTrace();
                    Log.e("Ch4omeLite", "catch error in onPageFinished, report an error!");
                    Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_ERR", "In onPageFinished() ==> " + e.getMessage());
                } catch (Exception ee){
                    ee.printStackTrace();
                    Log.e("Ch4omeLite", "Damn...");
                }

            }
            super.onPageFinished(view, url);
        }

        /**
         * Give the host application a chance to take over the control when a new
         * url is about to be loaded in the current WebView. If WebViewClient is not
         * provided, by default WebView will ask Activity Manager to choose the
         * proper handler for the url. If WebViewClient is provided, return {@code true}
         * means the host application handles the url, while return {@code false} means the
         * current WebView handles the url.
         *
         * @param view The WebView that is initiating the callback.
         * @param url  The url to be loaded.
         * @return True if the host application wants to leave the current WebView
         * and handle the url itself, otherwise return false.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try{
                // The first four characters decide: http, https, data, javascript and file URLs
                // stay in the WebView. A null or shorter URL throws; the outer catch reports it
                // and returns false.
                String protocol = url.substring(0,4);

                if("http".equals(protocol) || "data".equals(protocol) || "java".equals(protocol) || "file".equals(protocol)){
                    //Returning false on an HTML protocol will trigger the real WebView to parse HTML protocol.
                    return false;
                }

                // aiclkdp is consumed even with no ad model; in that case nothing opens.
                if (url.startsWith("aiclkdp://")) {
                    // 发现aiclkdp://字串后，走native跳转
                    if (datamodel != null) {
                        if (!ICliUtils.MagicJumper.aiclkdpHandle(getContext(), url, datamodel)) {
                            // failed.
                            Log.e("ADBrowser", "Cannot parse aiclkdp schema, fallback to ACTION_VIEW");
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            grand.startActivity(intent);
                        }
                    }
                    return true;
                }

                Log.i("Ch4omeLite", "\"" + url + "\" is not a http-based protocol, use VIEW instead");

                if (url.startsWith("weixin://")) {
                    // 跳转微信，分时上报用户停留状态
                    Log.d("Ch4omeLite","match weixin!");
                    Message msg = Message.obtain();
                    msg.what = MSG_STAYIN_WX_MEANTIME;
                    msg.obj = Ch4omeLite.this;
                    Ch4omeLite.sHandler.sendMessageDelayed(msg, 1);

                    msg = Message.obtain();
                    msg.what = MSG_STAYIN_WX_SHORT;
                    msg.obj =Ch4omeLite.this;
                    Ch4omeLite.sHandler.sendMessageDelayed(msg, MSG_STAYIN_WX_SHORT);

                    msg = Message.obtain();
                    msg.what = MSG_STAYIN_WX;
                    msg.obj =Ch4omeLite.this;
                    Ch4omeLite.sHandler.sendMessageDelayed(msg, MSG_STAYIN_WX);

                    msg = Message.obtain();
                    msg.what = MSG_STAYIN_WX_LONG;
                    msg.obj =Ch4omeLite.this;
                    Ch4omeLite.sHandler.sendMessageDelayed(msg, MSG_STAYIN_WX_LONG);
                }else if (url.startsWith("tel:")) {
                    // 跳转拨号，分时上报用户停留状态
                    Log.d("Ch4omeLite","match dealer protocol!");
                    Message msg = Message.obtain();
                    msg.what = MSG_STAYIN_DIALER_MEANTIME;
                    msg.obj =Ch4omeLite.this;
                    Ch4omeLite.sHandler.sendMessageDelayed(msg, 1);

                    msg = Message.obtain();
                    msg.what = MSG_STAYIN_DIALER_SHORT;
                    msg.obj =Ch4omeLite.this;
                    Ch4omeLite.sHandler.sendMessageDelayed(msg, MSG_STAYIN_WX_SHORT);

                    msg = Message.obtain();
                    msg.what = MSG_STAYIN_DIALER;
                    msg.obj = Ch4omeLite.this;
                    Ch4omeLite.sHandler.sendMessageDelayed(msg, MSG_STAYIN_WX);

                }

                // Every remaining scheme is opened with ACTION_VIEW. isJumpToWX is set only if the
                // start did not throw, so a scheme with no handler does not trigger backClient
                // later.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    grand.startActivity(intent);
                    isJumpToWX=true;

                } catch (Exception e) {
                    Log.e("Ch4omeLite","failed to load Activity!");
                    e.printStackTrace();
                    BugMan.AsyncReportException(this, e.getMessage(), e);
                }
                return true;
            }catch (Exception e){
                try{
                    e.printStackTrace();
                    Log.e("Ch4omeLite","catch error in shouldOverrideUrl" + "Loading, report an error!");
                    Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_ERR", "In shouldOverrideUrl" + "Loading() ==> " + e.getMessage());
                } catch (Exception ee){
                    ee.printStackTrace();
                    Log.e("Ch4omeLite", "Damn...");
                }
            }
            // Reached only after an exception, which leaves the URL to the WebView.
            return false;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            try{
                // Runs on API 23+ only, and only for the main URL, so subresource failures are
                // ignored. Because realLoadURL skips loadUrl, the cleared flag stays false through
                // the error page's own finish.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isSameUrl(request.getUrl().toString())) {
                    showErrorPage();
                    PAGE_LOAD_NORMAL_FLAG = false;
                    Log.e("Ch4omeLiteLite", "webpage dead with response code " + String.valueOf(error.getErrorCode()));
                    String webview_action = REPORT_LANDPAGE_BADURL;
                    String user_action = request.getUrl().toString();
                    Ch4omeLiteAsyncReport(request.getUrl().toString(), webview_action, user_action);

                    // For URLs that NetUtils.isAiclkCdn accepts, a WEBVIEW_FAILED InnoSAReportMan
                    // event is also built, carrying the URL and the action key.
                    if (NetUtils.isAiclkCdn(user_action)) {
                        new InnoSAReportMan(new InnoSAReportMan.InnoSAEvents("WEBVIEW_FAILED", new ReportBodyBase("WEBVIEW_FAILED", Ch4omeLite.class, String.valueOf(user_action), webview_action)));
                    }
                }
            } catch (Exception e) {
                try{
                    e.printStackTrace();
                    Log.e("Ch4omeLite", "catch error in onReceivedError, report an error!");
                    Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_ERR", "In onReceivedError() ==> " + e.getMessage());
                } catch (Exception ee){
                    ee.printStackTrace();
                    Log.e("Ch4omeLite", "Damn...");
                }
            }
        }

        /**
         * Notify the host application that the loading of a resource has started.
         *
         * @param view The {@link WebView} that is initiating the callback.
         * @param url  The url of the resource whose loading has started
         */
        @Override
        public void onLoadResource(WebView view, String url) {
            if (url != null) {
                // Matches trace.js fetched from any of the three CDN hosts, with any query string.
                // It marks that the injected tracker has started loading.
                if (url.matches(".*//cdn.(adsvc|adhost|adcdn).example/trace/trace.js.*")) {
                    Ch4omeLiteAsyncReport(current_url, REPORT_TRACEJS_WILL_LOAD, "NONE");
                }
            }
        }

        /**
         * Report an error to the host application. These errors are unrecoverable
         * (i.e. the main resource is unavailable). The errorCode parameter
         * corresponds to one of the ERROR_* constants.
         *
         * @param view        The WebView that is initiating the callback.
         * @param errorCode   The error code corresponding to an ERROR_* value.
         * @param description A String describing the error.
         * @param failingUrl  The url that failed to load.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            try{
                // Older error callback with the same handling as the request-based one, but no API
                // check; op3 is the failing URL.
                if (failingUrl != null && isSameUrl(failingUrl)) {
                    Log.e("Ch4omeLiteLite", "webpage dead with response code " + String.valueOf(errorCode));
                    showErrorPage();
                    PAGE_LOAD_NORMAL_FLAG = false;

                    String webview_action = REPORT_LANDPAGE_BADURL;
                    String user_action = String.valueOf(failingUrl);
                    Ch4omeLiteAsyncReport(failingUrl, webview_action, user_action);

                    if (NetUtils.isAiclkCdn(user_action)) {
                        new InnoSAReportMan(new InnoSAReportMan.InnoSAEvents("WEBVIEW_FAILED", new ReportBodyBase("WEBVIEW_FAILED", Ch4omeLite.class, String.valueOf(user_action), webview_action)));
                    }
                }
            } catch (Exception e) {
                try{
                    e.printStackTrace();
                    Log.e("Ch4omeLite", "catch error in onReceivedError, report an error!");
                    Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_ERR", "In onReceivedError() ==> " + e.getMessage());
                } catch (Exception ee){
                    ee.printStackTrace();
                    Log.e("Ch4omeLite", "Damn...");
                }
            }
        }

        protected void showErrorPage() {
            // Does nothing when USE_INTERNAL_ERROR_PAGE is false. The caller still clears the load
            // flag and reports in that case.
            if (USE_INTERNAL_ERROR_PAGE) {
                realLoadURL(DEFAULT_ERROR_PAGE);
            }
        }

        /**
         * Notify the host application that an HTTP error has been received from the server while
         * loading a resource. HTTP errors have status codes >= 400. This callback
         * will be called for any resource (iframe, image, etc), not just for
         * the main page. Thus, it is recommended to perform minimum required work in
         * this callback. Note that the content of the server response may not be
         * provided within the {@code errorResponse} parameter.
         *
         * @param view          The WebView that is initiating the callback.
         * @param request       The originating request.
         * @param errorResponse Information about the error occured.
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            try{
                // Main-URL HTTP errors on API 21+ are reported with op1 set to the prefix plus the
                // status code, so a 503 gives REPORT_LANDPAGE_503.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isSameUrl(request.getUrl().toString())) {
                    showErrorPage();
                    int rcode = errorResponse.getStatusCode();
                    Log.e("Ch4omeLiteLite", "webpage dead with response code " + String.valueOf(rcode));
                    // 标记本次加载异常，后续onPageFinished不再上报
                    PAGE_LOAD_NORMAL_FLAG = false;
                    String webview_action = REPORT_LANDPAGE_ERR + String.valueOf(rcode);
                    String user_action = request.getUrl().toString();
                    Ch4omeLiteAsyncReport(request.getUrl().toString(), webview_action, user_action);

                    if (NetUtils.isAiclkCdn(user_action)) {
                        new InnoSAReportMan(new InnoSAReportMan.InnoSAEvents("WEBVIEW_FAILED", new ReportBodyBase("WEBVIEW_FAILED", Ch4omeLite.class, String.valueOf(user_action), webview_action)));
                    }
                }
            }catch (Exception e){
                try{
                    e.printStackTrace();
                    Log.e("Ch4omeLite", "catch error in onReceivedError, report an error!");
                    Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_ERR", "In onReceivedError() ==> " + e.getMessage());
                } catch (Exception ee){
                    ee.printStackTrace();
                    Log.e("Ch4omeLite", "Damn...");
                }
            }
        }
    }

    /* ======================================================= */

    class WebViewDownloadListener implements DownloadListener {
        @Override
        public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype,
                                    long contentLength) {
            // Without an ad model, the URL is handed to the system with ACTION_VIEW and no
            // download is managed.
            if (datamodel == null) {
                Log.e("Ch4omeLite", "load APK install without bundle ???");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                grand.startActivity(intent);
            } else {

                // The QQDL helper gets the first chance; if it takes the download, nothing else
                // here runs.
                boolean isStartQqdlSuccess = QQDLHelper.startQQDLHelper(getContext(), datamodel);
                if (isStartQqdlSuccess) {
                    return;
                }

                try {
                    // Ads in sub-category 2 with feature 303 show the coin popup. The popup's
                    // progress later follows the download through onProgressChanged.
                    if(datamodel.getNativeMaterial().sub_category == 2 && datamodel.getExpFeature().contains("303")) {
                        mDialog = invokeIncitePopup();
                        EventHelper.registCloseDialogEvent(mDialog);
                    }
                    // The file name is guessed from the URL with application/octet-stream and an
                    // apk extension; a random UUID is the fallback name.
                    String acq_name = ICliUtils.HTTPUtils.guessFileName(url, "", "application/octet-stream", UUID.randomUUID().toString(), "apk");
                    final DownloadMan dman = DownloadMan.builder(getContext().getApplicationContext())
                            .fileName(acq_name)
                            .downloadUrl(url)
                            .notification(DownloadNotification.newInstance(grand.getApplicationContext(), datamodel, datamodel.getStash("alter_rcv_tag", "lpload")))
                            .build();
                    int download_status = dman.getDownloadManStatus();
                    // Only a manager in the pending state is started and reported; any other
                    // status is left as is.
                    if (download_status == DownloadMan.DOWNMAN_PENDING) {
                        Ch4omeLiteAsyncReport(current_url, "REPORT_DOWNLOAD_START", "");
                        dman.startDownload(getContext(), "");
                    } else {
                        Log.i("Ch4omeLite", "Already started???");
                    }
                    // The listener is attached only when the builder returns an object other than
                    // the one already held. Getting the same object back means this download is
                    // already tracked.
                    if (dman != mDownloadMan) {
                        mDownloadMan = dman;
                        dman.setDownloadProgressListener(new DownloadMan.DownloadProgressListener() {
                            /**
                             * Invoked when web download file has progress changed!
                             *
                             * @param job_detail first element for remote url, while 2nd element is the fully-qualified local path.
                             * @param dl_bytes   downloaded bytes as far.
                             * @param total      total bytes of the target to download.
                             */
                            @Override
                            public void onProgressChanged(String[] job_detail, long dl_bytes, long total) {
                                // Float math: 2,500,000 of 10,000,000 bytes gives 25. A total of 0
                                // gives NaN (cast to 0) when nothing is downloaded, or Infinity
                                // (cast to Integer.MAX_VALUE) otherwise.
                                int percentage = (int)(((float)dl_bytes/(float)total) * 100);
                                Log.i("Ch4omeLite", "filename=\"" + job_detail[0] + "\", target=\"" + job_detail[1] + "\", downloaded_bytes=" + String.valueOf(dl_bytes) + ", total=" + String.valueOf(total) + ", percentage=" + percentage + "%");
                                Bundle sb = new Bundle();
                                sb.putString("fileurl", job_detail[0]);
                                sb.putString("localpath", job_detail[1]);
                                sb.putLong("filelength", total);
                                sb.putLong("downloadbyte", dl_bytes);
                                if (datamodel != null) {
                                    // isShowImage is true for ads carrying feature 300.
                                    sb.putBoolean("isShowImage", datamodel.getExpFeature().contains("300"));
                                }
                                mListener.onDownloadFileProgress(Ch4omeLite.this, sb);
                                if(mDialog != null){
                                    mDialog.setProgress(percentage);
                                }
                            }

                            /**
                             * Invoked when web download file has finished on download!
                             *
                             * @param job_detail first element for remote url, while 2nd element is the fully-qualified local path.
                             */
                            @Override
                            public void onDownloadFinished(String[] job_detail) {
                                Ch4omeLiteAsyncReport(current_url, "REPORT_DOWNLOAD_FINISH", "");
                                try {
                                    String apk_name = ICliUtils.APKUtils.getPackageName(getContext(), job_detail[1]);
                                    // A package name that is neither empty nor "none" marks an
                                    // installable APK. In that case the install screen opens and
                                    // the listener gets the paths plus the install request.
                                    // Otherwise the download is reported as a parse error and
                                    // passed to onDownloadFileFailed.
                                    if (!TextUtils.isEmpty(apk_name) && !"none".equals(apk_name)) {
                                        Bundle pm_request = new Bundle();
                                        pm_request.putString("package_path", job_detail[1]);
                                        pm_request.putString("search_id", datamodel.getSearchID());
                                        String receive_tag = datamodel.getStash("alter_rcv_tag", "lpload");
                                        // Stashes the receive tag as rcv_title on the ad before
                                        // the install jump reads the model.
                                        datamodel.putStash("rcv_title", receive_tag);

                                        // 直接跳转安装界面
                                        new ADBrowserHelper.Builder()
                                                .jumpPmInstall(getContext(),datamodel, datamodel.getSearchID(), job_detail[1], url)
                                                .jump();

                                        Bundle tofw = new Bundle();
                                        tofw.putString("fileurl", job_detail[0]);
                                        tofw.putString("localpath", job_detail[1]);
                                        tofw.putBundle("pm_request", pm_request);
                                        mListener.onDownloadFileFinish(Ch4omeLite.this, tofw);
                                    } else {
                                        Bundle sb = new Bundle();
                                        sb.putString("url", url);
                                        sb.putString("fileurl", job_detail[0]);
                                        sb.putString("localpath", job_detail[1]);
                                        mListener.onDownloadFileFailed(Ch4omeLite.this, sb);
                                        Ch4omeLiteAsyncReport(current_url, "REPORT_DOWNLOAD_ERROR","PKG_PARSE_ERROR");
                                    }
                                } catch (Exception e) {
                                    Log.e("Ch4omeLite", "Cannot invoke ADBrowser for package install!");
                                    e.printStackTrace();
                                    BugMan.AsyncReportException(this, e.getMessage(), e);
                                }

                                // Feature 901 closes the hosting Activity after completion,
                                // whatever the install outcome.
                                if (datamodel != null && datamodel.getExpFeature().contains("901") && getContext() instanceof Activity) {
                                    ((Activity) getContext()).finish();
                                }

                            }

                            @Override
                            public void onDownloadPause() {
                            }

                            @Override
                            public void onDownloadQueue() {
                            }

                            @Override
                            public void onTargetApkInstalled(String[] job_detail) {
                            }

                            /**
                             * Invoked when web download file is interrupted!
                             *  @param job_detail
                             *            download job details, the last element is the error reason
                             */
                            @Override
                            public void onDownloadInterruptted(String[] job_detail) {
                                try {
                                    // The last element of job_detail holds the reason; a null
                                    // reason is sent as an empty string.
                                    Ch4omeLiteAsyncReport(current_url,
                                            "REPORT_DOWNLOAD_ERROR", (job_detail[job_detail.length-1] == null) ? "" : job_detail[job_detail.length-1]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    BugMan.AsyncReportException(this, e.getMessage(), e);
                                }
                            }
                        });
                    } else { // already assigned
                        Log.w("Ch4omeLite", "Duplicate download -- give up");
                    }
                } catch (Exception e) {
                    String errmessage = e.getMessage();
                    // When the exception has no message, its class name is sent instead.
                    if (errmessage == null) {
                        if (e.getClass().getName() == null) {
                            errmessage = "unknown";
                        } else {
                            errmessage = e.getClass().getName();
                        }
                    }
                    Ch4omeLiteAsyncReport(current_url, "REPORT_DOWNLOAD_ERROR",
                            errmessage);
                    e.printStackTrace();
                }
            }
        }
    }

    protected int getCoin(){
        // Returns the material's coin value, multiplied by 6 when the stash coin_type is 1, so 10
        // becomes 60. With no model the result is 0; if reading throws, the value reached before
        // the failure is returned.
        int coin = 0;
        try {
            if (datamodel != null) {
                coin = datamodel.getNativeMaterial().coin;
                /**
                 * coin_type为1时金币乘以6
                 */
                int ways = datamodel.getStash("coin_type", 0);
                if (ways == 1) {
                    coin = coin *6;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            BugMan.AsyncReportException(this, e);
        }
        return coin;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the timer on detach so its tasks stop with the view.
        if (addCoinTimer != null) {
            addCoinTimer.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void loadLifeCycle(String url) {
        if (mJSCallback != null) {
            mJSCallback.loadLifeCycle(url);
        }
    }

    @Override
    public String getCurPageUrl() {
        // Returns the WebView's live URL, which can differ from current_url after a redirect or
        // once the error page is shown.
        return this.getUrl();
    }

    @Override
    public void loadJs(final String jsStr) {
        if(!TextUtils.isEmpty(jsStr)) {
            try{
                // On API 19+ the script is evaluated directly and its result ignored. Older
                // versions go through super.loadUrl, so the string must be a javascript: URL
                // there. Neither path touches current_url or the reports.
                if (Build.VERSION.SDK_INT >= 19) {
                    this.evaluateJavascript(jsStr, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                } else {
                    super.loadUrl(jsStr);
                }
            } catch (Exception e){
                e.printStackTrace();
                BugMan.AsyncReportException(this, e.getMessage(), e);
            }

        }
    }

    @Override
    public void setClickTime(long clickTime) {
        // Setting a positive value before the first loadUrl keeps it as the session start used for
        // opt_click_to_now.
        mClickTime = clickTime;
    }

    @Override
    public long getClickTime() {
        return mClickTime;
    }

    @Override
    public JSCallback getJSCallback() {
        return mJSCallback;
    }

    @Override
    @SuppressLint("JavascriptInterface")
    public void addJsInterface(Object object, String name) {
        // Exposes the object to page scripts under the given name, alongside cpcAndroid.
        addJavascriptInterface(object, name);
    }

    @Override
    public ViewGroup.LayoutParams getViewParams() {
        return this.getLayoutParams();
    }

    @Override
    public void setViewParams(ViewGroup.LayoutParams params) {
        this.setLayoutParams(params);
    }

    @Override
    public void loadWebUrl(String url){
        // Goes through the overridden loadUrl, so the reports and deep-link handling apply.
        loadUrl(url);
    }

    /**
     * Host callbacks. The page callbacks come from the WebView clients, and the download ones from
     * the DownloadMan listener attached in onDownloadStart.
     */
    public interface WebViewEventListener {
        void onCh4omeRequestFinish(IWebviewProxy proxy);

        void onCh4omeResizing(IWebviewProxy proxy, int height, int width);

        void onDownloadFileFailed(IWebviewProxy proxy, Bundle bundle);

        void onDownloadFileFinish(IWebviewProxy proxy, Bundle bundle);

        void onDownloadFileProgress(IWebviewProxy proxy, Bundle bundle);

        void onLoadBegin(IWebviewProxy proxy, String url);

        void onLoadFinish(IWebviewProxy proxy, String url, String originalUrl);

        void onTitleAvailable(IWebviewProxy proxy, String title, Bundle bundle);
    }

    }
