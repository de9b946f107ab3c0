/*
 * Drives ADBrowser through what an ad click starts: pooled WebViews on the system engine and on
 * X5, page load and error callbacks, links by scheme, downloads, the back key, direct commands and
 * preloaded HTML, checking the reports each step sends. Before each test, a ProxySelector lets the
 * hosts listed in stubs/hosts through and records any other host, which fails the test in the
 * After method. Setup also waits for the start's first config fetch and saves the config fields
 * that tests overwrite; After puts them back and clears the X5 switch. Helpers find the title at
 * index 0 and the page at index 1 of the activity's root layout.
 */
package com.elvenor.advlib.__remote__.framework.Ch4omeFw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.SdkTestBase;
import com.elvenor.advlib.__remote__.core.config.GlobalConfig;
import com.elvenor.advlib.__remote__.core.config.stylemap.ChromeConfigBean;
import com.elvenor.advlib.__remote__.core.coreutils.helper.ADBrowserHelper;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.Ch4omeFw.pool.BaseWebPoolController;
import com.elvenor.advlib.__remote__.framework.Ch4omeFw.pool.QKWebPool;
import com.elvenor.advlib.__remote__.framework.Ch4omeFw.view.IWebviewProxy;
import com.elvenor.advlib.__remote__.framework.DownloadMan;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.WebDownloadMan;
import com.elvenor.advlib.__remote__.ui.elements.InciteDialog;
import com.elvenor.advlib.__remote__.ui.incite.GuideToAppstoreDialog;
import com.elvenor.advlib.ui.front.ADBrowser;
import com.elvenor.stubs.StandInServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The landing page as an ad click opens it: ADBrowser, the pooled views on both engines, their
 * reports against the stand-in. The engine's callbacks are driven by hand (no page really loads).
 */
@Config(shadows = LandingPageTest.ScriptLog.class)
public class LandingPageTest extends SdkTestBase {

    private static final String PAGE = "https://land.adsdk.example/index.html";
    private static final String APK = "http://apk.adsdk.example/demo.apk";
    private static final String ERROR_PAGE = "file:///android_asset/www/error.html";

    /** Keeps every script a WebView evaluates (ShadowWebView keeps only the last). */
    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        /**
         * Static and copy-on-write, because every shadowed WebView of the run adds to it, from any
         * thread; guardAndSettle clears it before each test.
         */
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calling the superclass keeps ShadowWebView's own record of the last script and
            // callback.
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * URIs of hosts missing from stubs/hosts, filled by the proxy selector and required to be
     * empty when a test ends.
     */
    private final List<URI> foreign = new CopyOnWriteArrayList<>();
    private ProxySelector systemProxies;
    private ChromeConfigBean chromeConfig;
    private List<String> domains;

    /** Any request to a host the stand-in doesn't answer (TBS's own servers) is refused and fails the test. */
    @Before
    public void guardAndSettle() throws Exception {
        // Each line that is neither blank nor a comment is split on whitespace and its second
        // field kept, so a line "address host" adds host to the set.
        Set<String> hosts = Files.readAllLines(Paths.get("stubs/hosts")).stream().filter(l -> !l.startsWith("#") && !l.trim().isEmpty())
                .map(l -> l.trim().split("\\s+")[1]).collect(Collectors.toSet());
        systemProxies = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<java.net.Proxy> select(URI uri) {
                if (hosts.contains(uri.getHost())) {
                    return Collections.singletonList(java.net.Proxy.NO_PROXY);
                }
                foreign.add(uri);
                // Other hosts get an HTTP proxy on the loopback address, so their connections fail
                // on this machine and never reach the real host.
                return Collections.singletonList(new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        ScriptLog.scripts.clear();
        // The wait happens only if a config fetch was sent, so the fields saved below are the
        // fetched values and a late fetch cannot overwrite what a test sets.
        if (!server.requests("cdn.adsdk.example", "/nsdk/res/config/globalconfig.json").isEmpty()) {
            waitFor(() -> GlobalConfig.getInstance().chromeConfig != null); // the start's first fetch, before tests set fields
        }
        chromeConfig = GlobalConfig.getInstance().chromeConfig;
        domains = GlobalConfig.getInstance().internalDomainNames;
    }

    @After
    public void restore() throws Exception {
        ProxySelector.setDefault(systemProxies);
        GlobalConfig.getInstance().chromeConfig = chromeConfig;
        GlobalConfig.getInstance().internalDomainNames = domains;
        // Puts sSupportX5 back to null, since the X5 tests set it to true.
        supportX5(null);
        // Checked last, after everything is restored, so a failure here still leaves the global
        // state reset for the next test.
        assertTrue("requests beyond the stand-in: " + foreign, foreign.isEmpty());
    }

    private static void supportX5(Boolean supported) throws Exception {
        Field f = WebviewFactory.class.getDeclaredField("sSupportX5");
        f.setAccessible(true);
        f.set(null, supported);
    }

    /**
     * Every ad here has the same slot, search id, page, app name and package; only feature_id, a
     * comma-separated list of codes, varies, and the tests use it to steer which view the pool
     * gives out.
     */
    private static AdsObject ad(String feature) {
        AdsObject ad = new AdsObject();
        ad.adslotId = "7946320";
        ad.searchId = "sid-1";
        ad.feature_id = feature;
        ad.native_material = new AdsObject.NativeMaterial();
        ad.native_material.h5_url = PAGE;
        ad.native_material.app_name = "Demo";
        ad.native_material.app_package = "com.example.demoapp";
        return ad;
    }

    private static ActivityController<ADBrowser> open(Intent intent) {
        return Robolectric.buildActivity(ADBrowser.class, intent).setup();
    }

    private ActivityController<ADBrowser> open(AdsObject ad) {
        // Builds the intent an ad click makes with jumpUniversal and the ad's search id, then
        // takes ADBrowser through create, start and resume with setup().
        return open(ADBrowserHelper.jumpUniversal(app, ad, ad.getSearchID()));
    }

    private static ViewGroup root(Activity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static WebView page(Activity a) {
        return (WebView) root(a).getChildAt(1);
    }

    private Intent started() throws Exception {
        // peek only looks, so waitFor can poll; get then takes the intent off the queue so the
        // next call sees the following activity.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private static Map<String, String> query(String q) throws Exception {
        Map<String, String> m = new HashMap<>();
        // Splits on & and then on the first =, decoding both parts; a key without = maps to "".
        for (String kv : q.split("&")) {
            String[] p = kv.split("=", 2);
            m.put(URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
        }
        return m;
    }

    /** The first report sent to the report host with this op1. */
    private Map<String, String> report(String op1) throws Exception {
        // Each poll scans all trace requests, because the reports of one step can arrive in any
        // order; the first request with a matching op1 wins.
        AtomicReference<Map<String, String>> found = new AtomicReference<>();
        waitFor(() -> {
            for (StandInServer.Request r : server.requests("rcv.adhost.example", "/trace")) {
                // A request without a query counts as having no fields.
                Map<String, String> q = r.query == null ? Collections.emptyMap() : query(r.query);
                if (op1.equals(q.get("op1"))) {
                    found.set(q);
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    private static WebResourceRequest request(String url) {
        // Every call on the proxy returns the parsed URL, which is what getUrl, the request's
        // address, returns.
        return (WebResourceRequest) Proxy.newProxyInstance(LandingPageTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> Uri.parse(url));
    }

    private static List<IWebviewProxy> pool(String list) throws Exception {
        // Reads one of QKWebPool's private lists on the singleton by field name: "availables" for
        // system views, "x5availables" for X5 views.
        Field f = QKWebPool.class.getDeclaredField(list);
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<IWebviewProxy> views = (List<IWebviewProxy>) f.get(QKWebPool.getInstance());
        return views;
    }

    @Test
    public void anAdClickShowsItsLandingPageInAPooledViewWithItsReports() throws Exception {
        // A remote config with only the old trace script set; the injected scripts must then
        // contain this URL.
        ChromeConfigBean remote = new ChromeConfigBean();
        remote.chromeTraceJsOld = "//cdn.adcdn.example/trace/trace.js?auto=1&v=cfg";
        GlobalConfig.getInstance().chromeConfig = remote;
        // The warmed view is taken before the click so the test can check that the click lends
        // this very object.
        IWebviewProxy warmed = pool("availables").get(0);

        ADBrowser browser = open(ad("316,334")).get();
        WebView view = page(browser);
        assertSame(warmed, view);
        // Lending a pooled view points its MutableContextWrapper at the activity that shows it.
        assertSame(browser, ((MutableContextWrapper) view.getContext()).getBaseContext());
        assertEquals(PAGE, shadowOf(view).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, view.getSettings().getMixedContentMode()); // no http scripts
        Map<String, String> begin = report(Ch4omeLite.REPORT_LANDPAGE_BEGIN);
        assertEquals(PAGE, begin.get("op2"));
        assertEquals("lpload", begin.get("t"));
        assertEquals("7946320", begin.get("opt_adslotid"));
        assertEquals("sid-1", begin.get("opt_searchid"));
        assertEquals("Demo", begin.get("opt_appname"));
        // opt_isx5 is "0" on the system engine and "1" on X5, as the X5 test checks.
        assertEquals("0", begin.get("opt_isx5"));
        assertTrue(Long.parseLong(begin.get("opt_click_to_now")) >= 0);

        // the page ends up on another URL: loaded and redirected, then the scripts go in
        shadowOf(view).getWebViewClient().onPageFinished(view, PAGE + "?from=home");
        // A finish on a URL other than the one loaded yields both an OK report carrying the loaded
        // page and a redirect report, and the scripts go in after that.
        assertEquals(PAGE, report(Ch4omeLite.REPORT_LANDPAGE_OK).get("op2"));
        report(Ch4omeLite.REPORT_LANDPAGE_REDIRECT);
        // Joining all logged scripts lets the test find both URLs however many evaluate calls
        // carried them.
        String scripts = String.join("\n", ScriptLog.scripts);
        assertTrue(scripts, scripts.contains("\"//cdn.adcdn.example/trace/trace.js?auto=1&v=cfg\""));
        assertTrue(scripts, scripts.contains("\"" + Ch4omeLite.DEFAULT_QTT_JS + "\""));

        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "Spring sale");
        assertEquals("Spring sale", ((TextView) root(browser).getChildAt(0)).getText().toString());
    }

    @Test
    public void aFailedPageShowsTheErrorPageAndReportsIt() throws Exception {
        // Only the SDK's CDN host counts as internal here, which sets up the second part, where a
        // page on that host fails.
        GlobalConfig.getInstance().internalDomainNames = Collections.singletonList("cdn.adsdk.example");
        WebView view = page(open(ad("316")).get());
        WebResourceResponse notFound = new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null);
        // A 404 on the main page swaps in the bundled error page and reports REPORT_LANDPAGE_404
        // with the page URL in op3.
        shadowOf(view).getWebViewClient().onReceivedHttpError(view, request(PAGE), notFound);
        assertEquals(ERROR_PAGE, shadowOf(view).getLastLoadedUrl());
        assertEquals(PAGE, report("REPORT_LANDPAGE_404").get("op3"));

        // a page on the SDK's own CDN, opened as the deck opens its h5 URL, fails to load
        String cdnPage = "https://cdn.adsdk.example/lp/missing.html";
        // doJumpSurfing starts ADBrowser through the application, so the intent is taken with
        // started() and the activity built by hand.
        ad("316").doJumpSurfing(app, null, cdnPage);
        view = page(open(started()).get());
        assertEquals(cdnPage, shadowOf(view).getLastLoadedUrl());
        // A host-lookup error also shows the error page, sends a BADURL report, and posts a
        // WEBVIEW_FAILED event to the event report host.
        shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR", cdnPage);
        assertEquals(ERROR_PAGE, shadowOf(view).getLastLoadedUrl());
        assertEquals(cdnPage, report(Ch4omeLite.REPORT_LANDPAGE_BADURL).get("op3"));
        shadowOf(view).getWebViewClient().onPageFinished(view, cdnPage); // the engine ends the failed load
        // The finish that follows a failed load must inject no trace script.
        assertTrue(ScriptLog.scripts.stream().noneMatch(js -> js.contains("trace.js")));
        JSONObject event = new JSONObject(answered("report.example", "/report").get(0).body).getJSONArray("events").getJSONObject(0);
        assertEquals("WEBVIEW_FAILED", event.getString("event_type"));
        assertEquals(cdnPage, new JSONObject(event.getString("event_param")).getString("src_url"));
    }

    @Test
    public void linksLeaveTheViewByTheirScheme() throws Exception {
        WebView view = page(open(ad("316")).get());
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Returning false leaves http and https links to the view; the other schemes below return
        // true and start an activity.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://land.adsdk.example/next.html"));
        // The aiclkdp link carries the real target encoded in its url parameter; the started
        // intent holds it decoded.
        assertTrue(client.shouldOverrideUrlLoading(view, "aiclkdp://jump?url=" + Uri.encode("demoapp://item/7")));
        assertEquals("demoapp://item/7", started().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=com.example.demoapp"));
        // peek is used here because started() must still find this intent on the next line.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).peekNextStartedActivity().getAction());
        assertEquals("market://details?id=com.example.demoapp", started().getDataString());

        // off to WeChat and back at once: only the first stay report goes out
        assertTrue(client.shouldOverrideUrlLoading(view, "weixin://dl/business"));
        assertEquals("weixin://dl/business", started().getDataString());
        // 10 ms of looper time lets the immediate stay report go out while the later one is still
        // pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        report(Ch4omeLite.REPORT_USER_STAYINWX_MEANTIME);
        // Hiding and showing the view stands for the return to the page, which loads backClient
        // into the page as a javascript: URL and drops the pending stay report.
        view.setVisibility(View.INVISIBLE);
        view.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:window.cpcJs.backClient();", shadowOf(view).getLastLoadedUrl());

        // to the dialer and staying there: reports at once, after 5 and 10 s
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:10086"));
        assertEquals("tel:10086", started().getDataString());
        // 16 s of looper time passes both delays named above, so all three dialer reports are due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        report(Ch4omeLite.REPORT_USER_STAYINDEALER_MEANTIME);
        report(Ch4omeLite.REPORT_USER_STAYINDEALER_SHORT);
        report(Ch4omeLite.REPORT_USER_STAYINDEALER);
        // Checked over all requests: the later stay report for the weixin link never went out,
        // since the return came first.
        assertTrue(server.requests("rcv.adhost.example", "/trace").stream()
                .noneMatch(r -> r.query.contains(Ch4omeLite.REPORT_USER_STAYINWX_SHORT)));
    }

    @Test
    public void aDownloadFromThePageEndsInTheInstallerAndHearsOfTheInstall() throws Exception {
        // Drops the download store and jobs left by earlier tests, so this APK URL starts a new
        // job.
        freshDownloads();
        CountDownLatch gate = new CountDownLatch(1);
        // The handler holds the APK request until the gate opens, so the listener is attached
        // before the download can finish; returning null then serves the file.
        server.handle("apk.adsdk.example", "/demo.apk", r -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return null;
        });
        AdsObject ad = ad("303");
        ad.native_material.sub_category = 2;
        ad.native_material.coin = 10;
        WebView view = page(open(ad).get());

        shadowOf(view).getDownloadListener().onDownloadStart(APK, "ua", "", "application/vnd.android.package-archive", 0);
        // Starting a download from the page shows an InciteDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof InciteDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        AtomicReference<String[]> installed = new AtomicReference<>();
        // The proxy listener answers equals by identity, keeps the String[] that
        // onTargetApkInstalled gets in installed, and returns null for every other call.
        DownloadMan.getDownloadMan(APK).setDownloadProgressListener((DownloadMan.DownloadProgressListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{DownloadMan.DownloadProgressListener.class}, (p, m, a) ->
                        "equals".equals(m.getName()) ? (Object) (p == a[0])
                                : "onTargetApkInstalled".equals(m.getName()) ? installed.getAndSet((String[]) a[0]) : null));
        // Opening the gate lets the held request be answered and the download finish.
        gate.countDown();

        // When the download is done, ADBrowser is started again with the pminstall command,
        // carrying the file path, source URL, title and search id as extras.
        Intent install = started();
        assertEquals(ADBrowser.class.getName(), install.getComponent().getClassName());
        assertEquals("pminstall", install.getStringExtra("cmd"));
        assertEquals(APK, install.getStringExtra("ref_url"));
        assertEquals("lpload", install.getStringExtra("rcv_title"));
        assertEquals("sid-1", install.getStringExtra("iclicashsid"));
        File apk = new File(install.getStringExtra("package_path"));
        // The stored file has the length of the served APK, so the whole file came down.
        assertEquals(new File("stubs/www/apk.adsdk.example/demo.apk").length(), apk.length());
        report("REPORT_DOWNLOAD_START");
        report("REPORT_DOWNLOAD_FINISH");

        // The package-added broadcast for the ad's package reaches the listener, whose arguments
        // hold the APK path at index 1 and REPORT_DOWNLOAD_INSTALLED at index 3.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.demoapp")));
        waitFor(() -> installed.get() != null);
        assertEquals(apk.getAbsolutePath(), installed.get()[1]);
        assertEquals(DownloadMan.REPORT_DOWNLOAD_INSTALLED, installed.get()[3]);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the install is event 23, which closes the popup
    }

    @Test
    public void backGoesBackThenLeavesAndGuidesToTheAppStoreOnceADay() throws Exception {
        // The package is announced as installed before the page opens, and the looper runs so the
        // broadcast is handled first.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.demoapp")));
        shadowOf(Looper.getMainLooper()).idle();
        ADBrowser browser = open(ad("409,334")).get();
        WebView view = page(browser);
        // The page counts as loaded before back is pressed.
        shadowOf(view).getWebViewClient().onPageFinished(view, PAGE);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // The first back, with no history, shows GuideToAppstoreDialog instead of leaving and
        // reports it under t sdk_incite.
        assertTrue(browser.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(ShadowDialog.getLatestDialog() instanceof GuideToAppstoreDialog);
        assertEquals("sdk_incite", report("SHOW_LANDPAGE_GUIDE_TO_APPSTORE").get("t"));
        // With history, back goes back in the view and the activity stays.
        shadowOf(view).setCanGoBack(true);
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(browser.isFinishing());
        assertEquals(1, ShadowDialog.getShownDialogs().size()); // once a day

        shadowOf(view).setCanGoBack(false);
        // With no history and the guide already shown today, back finishes the activity; the exit
        // report goes out once the looper runs.
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(browser.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, report(Ch4omeLite.REPORT_LANDPAGE_EXIT).get("op2"));
    }

    @Test
    public void theLandingPageRunsOnX5WithTheTbsSdk() throws Exception {
        // Forcing sSupportX5 to true makes the factory build X5 views, and an empty
        // ChromeConfigBean leaves the built-in script URLs.
        supportX5(true);
        GlobalConfig.getInstance().chromeConfig = new ChromeConfigBean(); // no remote script
        ActivityController<ADBrowser> controller = open(ad("333"));
        ADBrowser browser = controller.get();
        // The X5 view sits at the same index as the system view; getView returns the WebView on
        // which the shadow records loads.
        X5WebView x5 = (X5WebView) root(browser).getChildAt(1);
        assertTrue(x5 instanceof ExX5WebView);
        assertEquals(PAGE, shadowOf((WebView) x5.getView()).getLastLoadedUrl());
        assertEquals("1", report("REPORT_LANDPAGE_BEGIN").get("opt_isx5"));

        x5.getWebViewClient().onPageFinished(x5, PAGE);
        report("REPORT_LANDPAGE_OK");
        String scripts = String.join("\n", ScriptLog.scripts);
        // With no remote script, the injected trace URL is the built-in one, alongside a
        // performance script.
        assertTrue(scripts, scripts.contains("\"//cdn.example/trace/trace.js?auto=1\""));
        assertTrue(scripts, scripts.contains("\"https://static-oss.example/npm/performance/performance.js\""));
        x5.getWebChromeClient().onReceivedTitle(x5, "X5 page");
        assertEquals("X5 page", ((TextView) root(browser).getChildAt(0)).getText().toString());

        browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(browser.isFinishing());
        // Destroying the activity takes the X5 view out of its parent, and the exit report goes
        // out once the looper runs.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        report("REPORT_LANDPAGE_EXIT");
        assertNull(x5.getParent());
    }

    @Test
    public void thePoolLendsWarmedViewsFor334AndRefillsWhenTheyComeBack() throws Exception {
        supportX5(true);
        // After init with X5 on, both lists hold a warmed view.
        QKWebPool.getInstance().init(app, 1, new BaseWebPoolController());
        IWebviewProxy warmed = pool("availables").get(0);
        IWebviewProxy warmedX5 = pool("x5availables").get(0);
        assertTrue(warmed instanceof ExCh4omeLite);
        assertTrue(warmedX5 instanceof ExX5WebView);

        ActivityController<ADBrowser> controller = open(ad("334"));
        // Feature 334 takes the warmed system view, which empties its list.
        assertSame(warmed, page(controller.get()));
        assertTrue(pool("availables").isEmpty());
        // On destroy the lent view is destroyed, not put back, and a newly built view refills the
        // list.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf((WebView) warmed).wasDestroyCalled());
        assertEquals(1, pool("availables").size());
        assertNotSame(warmed, pool("availables").get(0));

        // A feature list holding both 333 and 334 gets the warmed X5 view.
        assertSame(warmedX5, QKWebPool.getInstance().get(app, "333,334"));
        // Without 334 a new view is built for the caller and the warmed list is left as it was.
        IWebviewProxy fresh = QKWebPool.getInstance().get(app, "316");
        assertTrue(fresh instanceof ExCh4omeLite);
        assertFalse(pool("availables").contains(fresh));
        assertEquals(1, pool("availables").size());
        // reset destroys a view handed out by get even though no activity ever attached it.
        QKWebPool.getInstance().reset(fresh, "316"); // never shown
        assertTrue(shadowOf((WebView) fresh).wasDestroyCalled());
    }

    @Test
    public void adBrowserRunsTheCommandsItIsGiven() throws Exception {
        AdsObject ad = ad("316");
        File apk = new File(app.getFilesDir(), "demo.apk");
        Files.copy(Paths.get("stubs/www/apk.adsdk.example/demo.apk"), apk.toPath());
        // The pminstall command finishes ADBrowser at once and starts the installer on the file
        // with the APK MIME type, reporting the launch under t apkdown with the source URL in op2.
        assertTrue(open(ADBrowserHelper.jumpPmInstall(app, ad, "sid-1", apk.getPath(), APK)).get().isFinishing());
        Intent installer = started();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(apk.getPath(), installer.getData().getPath());
        Map<String, String> launched = report(DownloadMan.REPORT_DOWNLOAD_LAUNCH_SYSTEM_INSTALLER);
        assertEquals("apkdown", launched.get("t"));
        assertEquals(APK, launched.get("op2"));

        // Registers a launcher activity for the package so jumpLauncher can resolve and start it.
        installDemoApp();
        assertTrue(open(ADBrowserHelper.jumpLauncher(app, ad, "sid-1", "com.example.demoapp")).get().isFinishing());
        assertEquals("com.example.demoapp.Main", started().getComponent().getClassName());

        Intent target = new Intent("com.example.PICK");
        // jumpProxyTarget makes ADBrowser start the target for a result with REQUEST_FLAG_RESULT
        // and stay open until the result comes, then finish.
        ADBrowser proxy = open(new ADBrowserHelper.Builder().jumpProxyTarget(app, ad, "sid-1", target).getIntent()).get();
        org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(proxy).getNextStartedActivityForResult();
        assertEquals(ADBrowserHelper.REQUEST_FLAG_RESULT, forResult.requestCode);
        assertEquals("com.example.PICK", forResult.intent.getAction());
        assertFalse(proxy.isFinishing());
        shadowOf(proxy).receiveResult(forResult.intent, Activity.RESULT_OK, null);
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void aPreloadedPageIsServedFromItsFile() throws Exception {
        // Nulling the singleton makes getInstance build a new WebDownloadMan, which loads its
        // domain config; the test waits for that list before it preloads.
        Field instance = WebDownloadMan.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        WebDownloadMan preload = WebDownloadMan.getInstance();
        Field list = WebDownloadMan.class.getDeclaredField("mDomainConfigList");
        list.setAccessible(true);
        waitFor(() -> list.get(preload) != null);
        preload.doPreloadHtml(PAGE, "316,332");
        waitFor(() -> preload.getDownloadedFile(PAGE) != null);

        WebView view = page(open(ad("316,332")).get());
        // Asking for the preloaded URL returns the stored file's content and sends
        // REPORT_CACHE_LOCAL_HTML; a single request to the page host shows the page was not
        // fetched again.
        WebResourceResponse cached = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, PAGE);
        assertEquals("<!-- Stand-in landing page of an ad. --><html><body><h1>landing</h1></body></html>\n", NetUtils.readText(cached.getData()));
        assertEquals(PAGE, report(Ch4omeLite.REPORT_CACHE_LOCAL_HTML).get("op2"));
        assertEquals(1, server.requests("land.adsdk.example", "/index.html").size());
    }
}
