/*
 * Runs one of three jobs chosen from the launching intent, checked in order: a cmd of "pminstall"
 * or "pmlaunch" does its work and finishes at once; a proxyTarget is started for a result and the
 * browser finishes when that result comes back; otherwise it builds a title bar over a pooled web
 * view and loads a page. Only the browse path sets mProxy, so every lifecycle and key hook checks
 * it for null. The web view is borrowed from QKWebPool under the ad's exp feature key and handed
 * back under the same key on destroy.
 */
package com.elvenor.advlib.ui.front;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.coreutils.helper.ADBrowserHelper;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.Ch4omeFw.Ch4omeLite;
import com.elvenor.advlib.__remote__.framework.Ch4omeFw.pool.QKWebPool;
import com.elvenor.advlib.__remote__.framework.Ch4omeFw.view.IWebviewProxy;
import com.elvenor.advlib.__remote__.framework.DownloadMan;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.InstallMan;

import java.io.File;

/**
 * The SDK's browser, opened by ADBrowserHelper's intents: shows the ad's landing page (or the URL
 * given as the intent's action) in a view from QKWebPool under a title bar; or runs the intent's
 * cmd, "pminstall" (install the downloaded APK) or "pmlaunch" (launch an app); or starts its
 * "proxyTarget" for a result.
 */
public class ADBrowser extends Activity implements Ch4omeLite.WebViewEventListener {
    private AdsObject mAd;
    private IWebviewProxy mProxy;
    private String mFec;
    private TextView mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The ad is rebuilt from the "datamodel" extra before any branch, so the install report
        // and the browse path both use it.
        mAd = AdsObject.fromBinderHappy(intent.getStringExtra("datamodel"));
        String cmd = intent.getStringExtra("cmd");
        Intent proxyTarget = intent.getParcelableExtra("proxyTarget");
        if ("pminstall".equals(cmd)) {
            InstallMan.build(this, new File(intent.getStringExtra("package_path"))).performInstallOrLaunch();
            // After starting the install, the system-installer step is reported under the intent's
            // rcv_title, with the referring URL as op2.
            NetUtils.AsyncRcvReport(this, mAd, intent.getStringExtra("rcv_title"), new ICliUtils.MapFactory<String, String>()
                    .append("op1", DownloadMan.REPORT_DOWNLOAD_LAUNCH_SYSTEM_INSTALLER)
                    .append("op2", intent.getStringExtra("ref_url")).getMap());
            finish();
        } else if ("pmlaunch".equals(cmd)) {
            Intent launch = getPackageManager().getLaunchIntentForPackage(intent.getStringExtra("pm_launch_pkg_name"));
            // With no launch intent, as for a package that isn't installed, the browser just
            // closes.
            if (launch != null) {
                startActivity(launch);
            }
            finish();
        } else if (proxyTarget != null) {
            // Without ptFlags the request code is ADBrowserHelper.REQUEST_FLAG_RESULT.
            startActivityForResult(proxyTarget, intent.getIntExtra("ptFlags", ADBrowserHelper.REQUEST_FLAG_RESULT));
        } else {
            browse(intent);
        }
    }

    private void browse(Intent intent) {
        // The intent's action wins as the URL; otherwise the ad's h5_url, or an empty string when
        // the ad has no native material.
        String url = intent.getAction() != null ? intent.getAction()
                : mAd.native_material == null ? "" : mAd.native_material.h5_url;
        // A search id in the intent replaces the ad's own before the view receives the ad.
        if (intent.hasExtra("iclicashsid")) {
            mAd.searchId = intent.getStringExtra("iclicashsid");
        }
        // mFec is kept so onDestroy returns the view to the pool under the key it was taken with.
        mFec = mAd.getExpFeature();
        mProxy = QKWebPool.getInstance().get(this, mFec);

        int titleHeight = ICliUtils.PixelUtils.dp2px(this, 48);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mTitle = new TextView(this);
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setSingleLine(true);
        root.addView(mTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, titleHeight));
        root.addView((View) mProxy, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // The view is told the title bar's height, the same 48dp used for the bar.
        mProxy.setTopPadding(titleHeight);
        mProxy.setClickTime(intent.getLongExtra("clickTime", 0));
        mProxy.passSelf(mAd);
        mProxy.setWebViewEventListener(this);
        mProxy.loadWebUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the web view first; if it doesn't consume it, the browser closes. The key
        // is consumed either way, so the default back handling never runs while a view is shown.
        if (keyCode == KeyEvent.KEYCODE_BACK && mProxy != null) {
            if (!mProxy.keyDownEventCallBack()) {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mProxy != null) {
            mProxy.loadLifeCycle("onResume");
        }
    }

    @Override
    protected void onPause() {
        if (mProxy != null) {
            mProxy.loadLifeCycle("onPause");
        }
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the proxyTarget path starts an activity for a result; the browser closes when it
        // returns, whatever the result code.
        finish();
    }

    @Override
    protected void onDestroy() {
        if (mProxy != null) {
            // Copied into a final local so the posted task returns this exact view to the pool.
            final IWebviewProxy proxy = mProxy;
            proxy.force_stop();
            // After the stop force_stop posts, and while the view is still in the layout: the pool
            // takes it out of the layout and destroys it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    QKWebPool.getInstance().reset(proxy, mFec);
                }
            });
        }
        super.onDestroy();
    }

    /** A link was handed to another app. */
    @Override
    public void onCh4omeRequestFinish(IWebviewProxy proxy) {
        finish();
    }

    @Override
    public void onCh4omeResizing(IWebviewProxy proxy, int height, int width) {
        // The page's reported height becomes the view's height; the width stays match-parent.
        proxy.setViewParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    @Override
    public void onTitleAvailable(IWebviewProxy proxy, String title, Bundle bundle) {
        mTitle.setText(title);
    }

    // The view shows its own loading bar, and the download's notification its progress: the
    // browser has nothing more to show for these.
    @Override
    public void onLoadBegin(IWebviewProxy proxy, String url) {
    }

    @Override
    public void onLoadFinish(IWebviewProxy proxy, String url, String originalUrl) {
    }

    @Override
    public void onDownloadFileProgress(IWebviewProxy proxy, Bundle bundle) {
    }

    @Override
    public void onDownloadFileFinish(IWebviewProxy proxy, Bundle bundle) {
    }

    @Override
    public void onDownloadFileFailed(IWebviewProxy proxy, Bundle bundle) {
    }
}
