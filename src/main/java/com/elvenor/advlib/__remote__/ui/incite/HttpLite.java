/*
 * Runs GET requests on a fixed pool of three threads, shared process-wide through a lazily built
 * singleton. Each request builds its URL on the caller's thread, then reads the answer off the
 * main thread, parses it into the callback's type argument and posts either onSuccess or onFail to
 * the main thread.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import android.os.Handler;
import android.os.Looper;

import com.elvenor.advlib.__remote__.core.coreutils.JSONBeanFrm;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONTokener;

/**
 * A small HTTP client with its own thread pool. Answers are parsed into the callback's type
 * argument and handed to the callback on the main thread.
 */
public class HttpLite {

    private static HttpLite instance;

    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * synchronized, so two threads calling get at once still share one instance and one pool.
     */
    public static synchronized HttpLite get() {
        if (instance == null) {
            instance = new HttpLite();
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * GETs url with params as its query; cb may be null when the answer is not wanted.
     */
    public <T> void doGet(String url, Map<String, String> params, final HttpCallback<T> cb) {
        final String fullUrl = params == null || params.isEmpty() ? url
                : url + (url.contains("?") ? "&" : "?") + NetUtils.toQuery(params);
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = NetUtils.createStraightURLConnection(new URL(fullUrl), null);
                    int status = conn.getResponseCode();
                    // Only 2xx passes: 404 / 100 is 4, so the request becomes an IOException and
                    // ends in onFail.
                    if (status / 100 != 2) {
                        throw new IOException("HTTP " + status + " for " + fullUrl);
                    }
                    String body = NetUtils.readText(conn.getInputStream());
                    if (cb != null) {
                        // Parsing runs on the pool thread inside the try, so a parse failure also
                        // ends in onFail.
                        final T result = cb.parse(body);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.onSuccess(result);
                            }
                        });
                    }
                } catch (final Exception e) {
                    if (cb != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.onFail(e);
                            }
                        });
                    }
                }
            }
        });
    }

    public static abstract class HttpCallback<T> {

        public abstract void onSuccess(T result);

        public void onFail(Exception e) {
            e.printStackTrace();
        }

        @SuppressWarnings("unchecked")
        T parse(String body) throws Exception {
            return (T) JSONBeanFrm.fromJSON(new JSONTokener(body).nextValue(),
                    ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0]);
        }
    }
}
