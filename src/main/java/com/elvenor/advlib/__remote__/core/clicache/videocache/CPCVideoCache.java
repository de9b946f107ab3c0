/*
 * Caches ad videos behind a loopback HTTP proxy. The constructor binds the socket and starts
 * accept() on the pool, and each connection then runs serve() on its own pool thread. serve()
 * reads the URL and start offset, then streams the stored file or relays the origin. fetch writes
 * into a .part file that is renamed to the MD5 name only after a finished transfer, and trim()
 * follows each rename. The shared status field says whether the server is up, and getInstance
 * replaces an instance once it reads -1.
 */
package com.elvenor.advlib.__remote__.core.clicache.videocache;

import android.content.Context;
import android.util.Log;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The video cache: a small HTTP proxy on 127.0.0.1 (an ephemeral port). A request for
 * getCacheBaseUrl(url) is answered from the stored copy when there is one; else the video is
 * streamed from its origin to the player while it is stored under the app's cache dir
 * (aiclk_video/md5 of the URL). A range the store can't answer yet is passed on to the origin.
 * The stored videos are kept under MAX_BYTES, the least recently played dropped first. One
 * instance per process; after terminate() getInstance builds a new one.
 */
public class CPCVideoCache implements VideoCache {

    private static final String SUB_DIR = "aiclk_video";
    private static final long MAX_BYTES = 200L * 1024 * 1024;
    private static CPCVideoCache instance;

    private final File dir;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private ServerSocket server;
    /**
     * 0 before the socket is bound, 1 while serving, -1 once dead; volatile because the accept
     * thread, request threads and callers all read it.
     */
    private volatile int status = 0;

    /**
     * A dead instance is replaced by one on a new port, so URLs made by the old one stop
     * answering.
     */
    public static synchronized VideoCache getInstance(Context appCtx) {
        if (instance == null || instance.status == -1) {
            instance = new CPCVideoCache(appCtx);
        }
        return instance;
    }

    private CPCVideoCache(Context context) {
        dir = new File(context.getCacheDir(), SUB_DIR);
        dir.mkdirs();
        try {
            // Port 0 lets the system pick a free port; binding to loopback keeps the proxy
            // unreachable from other hosts.
            server = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
            status = 1;
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    accept();
                }
            });
        } catch (IOException e) {
            Log.w("CPCVideoCache", "cannot listen", e);
            // server may still be null here; IOUtil.close skips nulls, and status -1 makes the
            // next getInstance try again.
            terminate();
        }
    }

    @Override
    public int getCliCashStatus() {
        return status;
    }

    @Override
    public void terminate() {
        status = -1;
        ICliUtils.IOUtil.close(server);
        pool.shutdownNow();
    }

    @Override
    public String getCacheBaseUrl(String url) {
        try {
            return "http://127.0.0.1:" + server.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (Exception e) {
            return url;
        }
    }

    private void accept() {
        while (status == 1) {
            try {
                final Socket socket = server.accept();
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                });
            } catch (Exception e) {
                // closed by terminate(), or the server failed: either way it is dead now
                status = -1;
            }
        }
    }

    /** Answers one "GET /<encoded url>" with an optional "Range: bytes=from-". */
    private void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            // The request line "GET /<encoded url> HTTP/1.1" splits on spaces; [1] is the path,
            // and substring(1) drops its slash.
            String url = URLDecoder.decode(in.readLine().split(" ")[1].substring(1), "UTF-8");
            long from = 0;
            for (String h = in.readLine(); h != null && h.length() > 0; h = in.readLine()) {
                if (h.toLowerCase(Locale.US).startsWith("range:")) {
                    String range = h.substring(h.indexOf('=') + 1).trim();
                    // Only the start is read: "bytes=1000-" and "bytes=1000-1999" both give from =
                    // 1000.
                    from = Long.parseLong(range.substring(0, range.indexOf('-')));
                }
            }
            byte[] key = url.getBytes("UTF-8");
            File file = new File(dir, ICliUtils.byteMD5(key, 0, key.length));
            OutputStream out = socket.getOutputStream();
            // Only a finished fetch renames its .part file to this name, so a partial download is
            // never served from here.
            if (file.exists()) {
                sendFile(file, from, out);
            } else {
                fetch(url, file, from, out);
            }
        } catch (Exception e) {
            Log.w("CPCVideoCache", "request failed", e);
        } finally {
            ICliUtils.IOUtil.close(socket);
        }
    }

    private void sendFile(File file, long from, OutputStream out) throws IOException {
        // Touching the file marks it as just played, which is the order trim() drops by.
        file.setLastModified(System.currentTimeMillis());
        long length = file.length();
        // For a 1000-byte file and from 400, the answer is 206 with Content-Length 600 and
        // Content-Range "bytes 400-999/1000"; from 0 gives 200 with 1000.
        head(out, from > 0 ? 206 : 200, length - from, from > 0 ? "bytes " + from + "-" + (length - 1) + "/" + length : null);
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            raf.seek(from);
            byte[] buffer = new byte[8192];
            for (int n; (n = raf.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            raf.close();
        }
    }

    /**
     * From the origin. A whole video is stored as it goes and kept once complete, even if the
     * player hangs up before the end; a range is only passed on.
     */
    private void fetch(String url, File file, long from, OutputStream out) throws IOException {
        HttpURLConnection conn = NetUtils.createStraightURLConnection(new URL(url),
                from > 0 ? Collections.singletonMap("Range", "bytes=" + from + "-") : null);
        int code = conn.getResponseCode();
        String contentLength = conn.getHeaderField("Content-Length");
        long length = contentLength == null ? -1 : Long.parseLong(contentLength);
        // The origin's status and Content-Range pass through, so a 206 from it stays a 206 to the
        // player; an error gets an empty body.
        head(out, code, code < 400 ? length : 0, conn.getHeaderField("Content-Range"));
        if (code >= 400) {
            conn.disconnect();
            return;
        }
        InputStream body = conn.getInputStream();
        // Only a whole-file request answered 200 is stored; a range or a 206 is just relayed. The
        // temp name keeps the MD5 as its prefix and ends in .part.
        File part = from == 0 && code == 200 ? File.createTempFile(file.getName(), ".part", dir) : null;
        OutputStream store = part == null ? null : new FileOutputStream(part);
        boolean toPlayer = true;
        long got = 0;
        try {
            byte[] buffer = new byte[8192];
            // Reading continues after the player leaves, as long as the copy is being stored; got
            // counts every byte read.
            for (int n; (n = body.read(buffer)) > 0 && (toPlayer || store != null); got += n) {
                if (store != null) {
                    store.write(buffer, 0, n);
                }
                try {
                    if (toPlayer) {
                        out.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    toPlayer = false;
                }
            }
        } finally {
            ICliUtils.IOUtil.close(store, body);
            conn.disconnect();
        }
        if (part != null) {
            // The copy is kept when the length was unknown or fully received; with Content-Length
            // 5,000,000 and got 4,000,000, the part is deleted.
            if ((length < 0 || got == length) && part.renameTo(file)) {
                trim();
            } else {
                part.delete();
            }
        }
    }

    private static void head(OutputStream out, int code, long length, String range) throws IOException {
        // Every code under 400, 206 included, gets the reason "OK"; Connection: close matches
        // serve() closing the socket after one answer.
        StringBuilder h = new StringBuilder("HTTP/1.1 ").append(code).append(code < 400 ? " OK" : " Error")
                .append("\r\nContent-Type: video/mp4\r\nAccept-Ranges: bytes\r\nConnection: close\r\n");
        if (length >= 0) {
            h.append("Content-Length: ").append(length).append("\r\n");
        }
        if (range != null) {
            h.append("Content-Range: ").append(range).append("\r\n");
        }
        out.write(h.append("\r\n").toString().getBytes("ISO-8859-1"));
    }

    /** Drops the least recently played videos while the store is over MAX_BYTES. */
    private synchronized void trim() {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Newest first, so the running total below counts the most recently played videos
                // against the limit first.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        long total = 0;
        for (File f : files) {
            total += f.length();
            // Once the total passes 200 MiB, every older file goes. Sizes of 150, 40 and 30 MiB,
            // newest first, give totals of 150, 190 and 220, so only the 30 MiB one is deleted.
            // .part files count toward the total but are kept.
            if (total > MAX_BYTES && !f.getName().endsWith(".part")) {
                f.delete();
            }
        }
    }
}
