// Stand-in for the SDK's ad-network servers (config CDN, report hosts, image CDN, ...), which can't be
// had here. Serves files from a folder and records each request.
package com.elvenor.stubs;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StandInServer {

    public interface Handler {
        /** Returns the response, or null to fall back to the default (file, else {"code":1}). */
        Response serve(Request r) throws IOException;
    }

    public static final class Request {
        public String scheme;                // "http" or "https"
        public String method;
        public String host;                  // lower case, without port
        public String path;
        public String query;                 // raw query string, null when absent
        public Map<String, String> headers;  // lower-case names
        public String body;                  // UTF-8 decoded, "" when empty
        public int status;                   // the status answered, -1 until then

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        /** The request log line: METHOD host path?query body (newlines in the body escaped). */
        @Override
        public String toString() {
            return method + " " + host + " " + path + (query == null ? "" : "?" + query) + " "
                    + body.replace("\r", "\\r").replace("\n", "\\n");
        }
    }

    public static final class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(int status, String json) {
            return new Response(status, "application/json", json.getBytes(UTF_8));
        }
    }

    private static final String PASSWORD = "changeit";
    private static StandInServer running;

    private final File www;
    private final File requestLog;
    private final List<Request> requests = new ArrayList<Request>();
    private final Map<String, Handler> handlers = new ConcurrentHashMap<String, Handler>();
    private final Set<String> coinsAdded = ConcurrentHashMap.newKeySet();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer http;
    private HttpsServer https;
    private File trustStore;

    private StandInServer(File www, File requestLog) {
        this.www = www;
        this.requestLog = requestLog;
    }

    public static StandInServer start(File wwwDir) throws IOException {
        return start(wwwDir, null);
    }

    /** Starts on 127.0.0.1:80 and :443, or returns the instance already running in this JVM. */
    public static synchronized StandInServer start(File wwwDir, File requestLog) throws IOException {
        if (running == null) {
            StandInServer s = new StandInServer(wwwDir.getCanonicalFile(), requestLog);
            s.handle("report.example", "/report", StandInServer::checkReportSignature);
            s.handle("coin.adsdk.example", "/coin/add", s::addCoin);
            // The report (trace) hosts take every report, which the record keeps.
            s.handle("rcv.adhost.example", "/trace", r -> Response.json(200, "{\"code\":1}"));
            s.handle("rcv.example", "/trace", r -> Response.json(200, "{\"code\":1}"));
            s.open();
            running = s;
        }
        return running;
    }

    public void handle(String host, String path, Handler h) {
        handlers.put(host.toLowerCase(Locale.ROOT) + " " + path, h);
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<Request>(requests);
        }
    }

    public List<Request> requests(String host, String path) {
        List<Request> out = new ArrayList<Request>();
        for (Request r : requests()) {
            if (r.host.equalsIgnoreCase(host) && r.path.equals(path)) {
                out.add(r);
            }
        }
        return out;
    }

    public void clearRequests() {
        synchronized (requests) {
            requests.clear();
        }
    }

    /** PKCS12 truststore (password "changeit") holding the server certificate, for child JVMs. */
    public File trustStore() {
        return trustStore;
    }

    public static void main(String[] args) throws Exception {
        File www = new File(args.length > 0 ? args[0] : "stubs/www");
        File log = args.length > 1 ? new File(args[1]) : null;
        start(www, log);
        System.out.println("Stand-in server on 127.0.0.1:80 and :443 serving " + www
                + "; truststore " + running.trustStore());
    }

    // ---- setup ----

    private void open() throws IOException {
        try {
            File dir = Files.createTempDirectory("standin").toFile();
            dir.deleteOnExit();
            File keyStore = new File(dir, "server.p12");
            createKeyStore(keyStore, hostNames());
            keyStore.deleteOnExit();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                ks.load(in, PASSWORD.toCharArray());
            }
            KeyStore ts = KeyStore.getInstance("PKCS12");
            ts.load(null, null);
            ts.setCertificateEntry("standin", ks.getCertificate("standin"));
            trustStore = new File(dir, "trust.p12");
            try (OutputStream out = new FileOutputStream(trustStore)) {
                ts.store(out, PASSWORD.toCharArray());
            }
            trustStore.deleteOnExit();

            KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
            kmf.init(ks, PASSWORD.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
            tmf.init(ts);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            SSLContext.setDefault(ctx);
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
            System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ctx));
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException("stand-in server setup failed", e);
        }
        http.createContext("/", ex -> exchange("http", ex));
        https.createContext("/", ex -> exchange("https", ex));
        http.setExecutor(pool);
        https.setExecutor(pool);
        http.start();
        https.start();
    }

    /** Host names from the hosts file next to the www folder (stubs/hosts). */
    private Set<String> hostNames() throws IOException {
        Set<String> names = new LinkedHashSet<String>(Collections.singleton("localhost"));
        File hosts = new File(www.getParentFile(), "hosts");
        if (hosts.isFile()) {
            for (String line : Files.readAllLines(hosts.toPath(), UTF_8)) {
                String[] parts = line.replaceAll("#.*", "").trim().split("\\s+");
                names.addAll(Arrays.asList(parts).subList(1, parts.length));
            }
        }
        return names;
    }

    private static void createKeyStore(File keyStore, Set<String> hosts) throws IOException, InterruptedException {
        String san = "SAN=dns:" + String.join(",dns:", hosts) + ",ip:127.0.0.1";
        File keytool = new File(System.getProperty("java.home"), "bin/keytool");
        Process p = new ProcessBuilder(keytool.getPath(), "-genkeypair", "-alias", "standin",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=standin",
                "-ext", san, "-keystore", keyStore.getPath(), "-storepass", PASSWORD,
                "-keypass", PASSWORD, "-storetype", "PKCS12")
                .redirectErrorStream(true).start();
        byte[] output = readAll(p.getInputStream());
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + new String(output, UTF_8));
        }
    }

    // ---- serving ----

    private void exchange(String scheme, HttpExchange ex) throws IOException {
        Request r = new Request();
        try {
            r.scheme = scheme;
            r.method = ex.getRequestMethod();
            String host = ex.getRequestHeaders().getFirst("Host");
            r.host = host == null ? "localhost" : host.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
            r.path = ex.getRequestURI().getPath();
            r.query = ex.getRequestURI().getRawQuery();
            r.headers = new TreeMap<String, String>();
            for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
                r.headers.put(e.getKey().toLowerCase(Locale.ROOT), String.join(", ", e.getValue()));
            }
            r.body = new String(readAll(ex.getRequestBody()), UTF_8);
            record(r);

            Handler h = handlers.get(r.host + " " + r.path);
            Response resp = h == null ? null : h.serve(r);
            File f = new File(new File(www, r.host), r.path);
            f = f.isDirectory() ? new File(f, "index.html") : f;
            if (resp != null) {
                send(ex, resp);
            } else if (!r.path.contains("..") && f.isFile()) {
                sendFile(ex, f);
            } else if (r.method.equals("GET") || r.method.equals("HEAD")) {
                send(ex, new Response(404, "text/plain", "not found".getBytes(UTF_8)));
            } else {
                send(ex, Response.json(200, "{\"code\":1}"));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, new Response(500, "text/plain", String.valueOf(e).getBytes(UTF_8)));
        } finally {
            r.status = ex.getResponseCode();
            ex.close();
        }
    }

    private void record(Request r) throws IOException {
        synchronized (requests) {
            requests.add(r);
            if (requestLog != null) {
                try (Writer w = new FileWriter(requestLog, true)) {
                    w.write(r + "\n");
                }
            }
        }
    }

    private static void sendFile(HttpExchange ex, File f) throws IOException {
        long length = f.length();
        long from = 0;
        long to = length - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            String[] ab = range.substring(6).split("-", -1);
            from = Long.parseLong(ab[0]);
            if (!ab[1].isEmpty()) {
                to = Math.min(to, Long.parseLong(ab[1]));
            }
            if (from >= length || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(ex, new Response(416, "text/plain", null));
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        byte[] data = new byte[(int) (to - from + 1)];
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            raf.seek(from);
            raf.readFully(data);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        send(ex, new Response(status, contentType(f.getName()), data));
    }

    private static void send(HttpExchange ex, Response resp) throws IOException {
        byte[] data = resp.body == null ? new byte[0] : resp.body;
        ex.getResponseHeaders().set("Content-Type", resp.contentType);
        // HttpServer only writes Content-Length for a positive length that is not a HEAD reply.
        ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(resp.status, head || data.length == 0 ? -1 : data.length);
        if (!head && data.length > 0) {
            ex.getResponseBody().write(data);
        }
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "json": return "application/json";
            case "html": return "text/html; charset=utf-8";
            case "js": return "application/javascript";
            case "png": return "image/png";
            case "jpg": return "image/jpeg";
            case "gif": return "image/gif";
            case "mp4": return "video/mp4";
            case "apk": return "application/vnd.android.package-archive";
            default: return "application/octet-stream";
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---- report.example/report: HMAC-SHA1 signed by the SDK ----

    private static Response checkReportSignature(Request r) throws IOException {
        if (!r.method.equals("POST")) {
            return null;
        }
        String canon = "POST /report\nHost: report.example\nContent-Type: application/json\n\n"
                + (r.body.length() > 1048576 ? "" : r.body);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec("YOUR_SECRET_KEY".getBytes(UTF_8), "HmacSHA1"));
            String sig = Base64.getEncoder().encodeToString(mac.doFinal(canon.getBytes(UTF_8)))
                    .replace('/', '_').replace('+', '-');
            String auth = r.header("Authorization");
            boolean ok = auth != null && auth.equals("mt YOUR_ACCESS_KEY:" + sig);
            return ok ? Response.json(200, "{\"code\":0}") : Response.json(401, "{\"code\":401}");
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    // ---- coin.adsdk.example/coin/add: the host app's coin server ----

    /** code 1 the first time a member's resource earns coins, 2 (a repeat) after that. */
    private Response addCoin(Request r) {
        String key = "";
        for (String pair : (r.query == null ? "" : r.query).split("&")) {
            if (pair.startsWith("memberid=") || pair.startsWith("resource_id=")) {
                key += pair + "&";
            }
        }
        return Response.json(200, coinsAdded.add(key) ? "{\"code\":1}" : "{\"code\":2}");
    }
}
