package com.elvenor.advlib.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;
import com.elvenor.advlib.__remote__.ui.elements.playicon.IPlayIcon;
import com.elvenor.advlib.ui.front.ADBrowser;
import com.elvenor.stubs.StandInServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs HostActivity under Robolectric against the stand-in server and prints what came back.
 * Robolectric's WebView loads nothing itself, so this plays the engine's part for the landing
 * page: it takes the page the view asks for (from the view's own cache, else the network) and
 * hands the engine's callbacks to the view. It also plays the user: a tap on the play icon and on
 * the host's button.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start(new File("stubs/www"));
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        idle(3000);
        ((View) find(host.getWindow().getDecorView(), IPlayIcon.class)).performClick();
        idle(1500);

        host.open.performClick();
        ADBrowser browser = Robolectric.buildActivity(ADBrowser.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        WebView view = (WebView) find(browser.getWindow().getDecorView(), WebView.class);
        String url = shadowOf(view).getLastLoadedUrl();
        WebViewClient client = shadowOf(view).getWebViewClient();
        WebResourceResponse cached = client.shouldInterceptRequest(view, url);
        InputStream page = cached != null ? cached.getData() : new URL(url).openStream();
        String html = NetUtils.readText(page);
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, html.replaceAll("(?s).*<title>(.*)</title>.*", "$1"));
        idle(1500);

        System.out.println("== The landing page: " + url + (cached != null ? " (from the preload cache)" : " (from the network)"));
        System.out.println(html);
        System.out.println("== The requests the stand-in received:");
        for (StandInServer.Request r : server.requests()) {
            System.out.println(r.status + " " + r);
        }
    }

    private static void idle(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Object find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Object found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
