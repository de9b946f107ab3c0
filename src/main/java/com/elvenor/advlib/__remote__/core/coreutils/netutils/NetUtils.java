/*
 * Sends HTTP requests and trace reports on a shared pool of two worker threads. AsyncRcvReport
 * builds a query map from the ad or the source, merges in the caller's data, sets t and the SDK
 * version, and hands a GET of RCV_URL to AsyncRequest. AsyncRequest runs each job on the pool: it
 * asks the listener whether to skip, opens the connection through createStraightURLConnection,
 * picks the method, writes any body, reads the reply with readText and reports a 0 or 1 result to
 * the listener. Errors are caught and logged on the worker.
 */
package com.elvenor.advlib.__remote__.core.coreutils.netutils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.elvenor.advlib.__remote__.core.config.GlobalConfig;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests and event reports, each sent from a worker thread. Nothing here throws to its caller;
 * failures are logged only (BugMan reports through here).
 */
public class NetUtils {

    /** The report (trace) endpoint of every AsyncRcvReport. */
    public static final String RCV_URL = "http://rcv.adhost.example/trace";

    /**
     * Two fixed threads run every job, and further jobs wait in the pool's unbounded queue, so a
     * slow server delays later reports instead of dropping them.
     */
    private static final ExecutorService worker = Executors.newFixedThreadPool(2);

    public static void AsyncRcvReport(Context context, AdsObject ad, Map<String, String> data) {
        // Passes t as null, so the report is named by the "t" in data, if data has one.
        AsyncRcvReport(context, ad, null, data);
    }

    /**
     * t names the report; when null, the map's own "t" is kept. The ad's identity and the SDK
     * version are added.
     */
    public static void AsyncRcvReport(Context context, AdsObject ad, String t, Map<String, String> data) {
        Map<String, String> query = new HashMap<String, String>();
        // With a null ad, the report carries no ad identity.
        if (ad != null) {
            query.put("opt_adslotid", ad.getAdslotId());
            query.put("opt_searchid", ad.getSearchID());
        }
        sendRcv(t, query, data);
    }

    /**
     * A report with no ad: src names where it comes from. The context may be null.
     */
    public static void AsyncRcvReport(Context context, String src, String t, Map<String, String> data) {
        Map<String, String> query = new HashMap<String, String>();
        query.put("opt_src", src);
        sendRcv(t, query, data);
    }

    private static void sendRcv(String t, Map<String, String> query, Map<String, String> data) {
        // The order of these steps sets precedence: caller data overrides the opt_adslotid,
        // opt_searchid or opt_src values, a non-null t overrides the data's "t", and opt_v is
        // written last so data can't change it.
        if (data != null) {
            query.putAll(data);
        }
        if (t != null) {
            query.put("t", t);
        }
        query.put("opt_v", "1.849-spe2");
        // An empty postData and a null listener make this a GET whose outcome is seen only in the
        // log when it fails.
        AsyncRequest(RCV_URL + "?" + toQuery(query), "", null);
    }

    /**
     * Entries are joined with & in the map's iteration order, so a HashMap gives no fixed order.
     * Keys and values are URL-encoded as UTF-8, and a null value becomes the text "null"; for
     * example {a="x y"} gives a=x+y.
     */
    public static String toQuery(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return query.toString();
    }

    /**
     * An empty postData sends a GET, else a POST of it.
     */
    public static void AsyncRequest(String url, String postData, HttpCallbackListener listener) {
        HttpJobMsg job = new HttpJobMsg();
        job.url = url;
        job.postData = postData;
        job.callbackListener = listener;
        AsyncRequest(job);
    }

    public static void AsyncRequest(final HttpJobMsg job) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                HttpCallbackListener listener = job.callbackListener;
                // onPreRequest runs on the worker thread; returning true skips both the request
                // and onResult.
                if (listener != null && listener.onPreRequest(job)) {
                    return;
                }
                // These are the values reported when anything below throws: code 0 and an empty
                // body.
                int code = 0;
                String body = "";
                try {
                    HttpURLConnection conn = createStraightURLConnection(new URL(job.url), job.header);
                    // An explicit method takes precedence; otherwise an empty postData means GET
                    // and any other postData means POST, so postData "a=1" with no method sends a
                    // POST.
                    String method = !TextUtils.isEmpty(job.method) ? job.method : TextUtils.isEmpty(job.postData) ? "GET" : "POST";
                    conn.setRequestMethod(method);
                    if (!TextUtils.isEmpty(job.postData)) {
                        conn.setDoOutput(true);
                        OutputStream out = conn.getOutputStream();
                        out.write(job.postData.getBytes("UTF-8"));
                        out.close();
                    }
                    int status = conn.getResponseCode();
                    // For status 400 and above, getInputStream throws, so the error body is read
                    // from getErrorStream instead, and that may be null when there is no body.
                    InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                    if (in != null) {
                        body = readText(in);
                    }
                    // Integer division tests the hundreds digit: 204 / 100 is 2, so code is 1,
                    // while 304 or 404 give 0.
                    code = status / 100 == 2 ? 1 : 0;
                    conn.disconnect();
                } catch (Exception e) {
                    Log.w("NetUtils", "request failed: " + job.url, e);
                }
                // Reached after an exception too, so the listener hears about every request it did
                // not skip, with failures reported as code 0.
                if (listener != null) {
                    listener.onResult(job, code, body);
                }
            }
        });
    }

    /**
     * A GET connection with timeouts and the given headers, following redirects; not yet connected.
     */
    public static HttpURLConnection createStraightURLConnection(URL url, Map<String, String> headers) throws java.io.IOException {
        // The request method is left to the caller, so the connection keeps HttpURLConnection's
        // default of GET.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Limits each connect and each read wait to 15 seconds, so a worker thread is not held
        // indefinitely by a server that does not answer.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setInstanceFollowRedirects(true);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        return conn;
    }

    /**
     * Reads in 8 KB chunks until the end of the stream, then closes the stream and decodes all the
     * bytes as UTF-8 at once, so a multi-byte character split across two chunks still decodes
     * correctly.
     */
    public static String readText(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    /** Whether url's host is one of the SDK's own domains (the config's internal_domain_names). */
    public static boolean isAiclkCdn(String url) {
        // Compares the parsed host with the listed domains by equality, so a listed domain does
        // not cover its subdomains; when there is no list, the answer is false.
        List<String> domains = GlobalConfig.getInstance().getInternalDomainNames();
        return domains != null && domains.contains(Uri.parse(url).getHost());
    }
}
