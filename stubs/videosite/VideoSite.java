// Stand-in for the hosts the app fetches from: the video site (www.youtube.com pages, i.ytimg.com
// thumbnails, rr1---sn-stub.googlevideo.com media files) and the app's update page
// (updates.example.org/ytd/update.json). Not app code: a local HTTPS server on 127.0.0.1:443 used by the
// tests and the start command. The JVM resolves those host names to it through -Djdk.net.hosts.file and
// trusts its certificate through -Djavax.net.ssl.trustStore; the pom makes both (see README).
package videosite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves fixed pages, a player script, captions, thumbnails, signed media files and an update JSON
 * over HTTPS on loopback port 443, choosing the reply by Host header and path. start() makes the
 * media once per JVM with ffmpeg, loads the key store, and runs the TLS engine's first set-up with
 * Conscrypt briefly removed. It then binds, retrying for 60 s, or hands back a serverless instance
 * when this JVM's mark shows another class loader already serves. System properties prefixed with
 * this process id carry the media folder, the serving flag and the update versions across class
 * loaders, so start() must precede mediaBytes(), and stop() clears all of them except the media
 * folder.
 */
public final class VideoSite {
    /** Password of the server key store (the pom's videosite.storepass). */
    private static final String STORE_PASSWORD = "videosite";
    /** JVM-wide state, shared with copies of this class in other class loaders (Robolectric sandboxes);
     *  the two marks of this JVM's own server and media hold "<pid>|", so values copied into another
     *  JVM's command line count for nothing. */
    private static final String MEDIA_DIR = "videosite.media", SERVING = "videosite.serving",
            VERSION = "videosite.version", BETA = "videosite.betaVersion", DATE = "videosite.versionDate";
    private static final String MARK = ProcessHandle.current().pid() + "|";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private static VideoSite running;
    private static File mediaDir;

    /** The bound server; null when a copy of this class in another class loader of this JVM serves. */
    private final HttpsServer server;
    private final ExecutorService pool;

    private VideoSite(HttpsServer server, ExecutorService pool) {
        this.server = server;
        this.pool = pool;
    }

    /**
     * Starts the server on 127.0.0.1:443 (or returns the one running in this JVM). The media files are
     * made once per JVM. While another JVM holds the port, binding is retried for up to 60 s.
     */
    public static synchronized VideoSite start() {
        if (running != null) return running;
        try {
            makeMedia();
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = VideoSite.class.getResourceAsStream("server.p12")) {
                if (in == null) throw new IllegalStateException("videosite/server.p12 is not on the class path (the pom makes it)");
                keys.load(in, STORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, STORE_PASSWORD.toCharArray());
            tls.init(kmf.getKeyManagers(), null, null);
            // Robolectric puts Conscrypt first among the providers before each test; SunJSSE's one-time
            // set-up (its named groups) fails on Conscrypt's EC parameters, so it runs here without it
            Provider[] providers = Security.getProviders();
            Security.removeProvider("Conscrypt");
            try {
                tls.createSSLEngine();
            } finally {
                for (int i = 0; i < providers.length; i++) {
                    if (providers[i].getName().equals("Conscrypt")) Security.insertProviderAt(providers[i], i + 1);
                }
            }

            Instant deadline = Instant.now().plusSeconds(60);
            HttpsServer server = null;
            while (server == null) {
                try {
                    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 50);
                } catch (BindException e) {
                    if (ownMark(SERVING) != null) return running = new VideoSite(null, null);
                    if (Instant.now().isAfter(deadline)) throw e;
                    Thread.sleep(500);
                }
            }
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "videosite");
                t.setDaemon(true);
                return t;
            });
            running = new VideoSite(server, pool);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.setExecutor(pool);
            server.createContext("/", running::handle);
            server.start();
            System.setProperty(SERVING, MARK);
            return running;
        } catch (Exception e) {
            throw new IllegalStateException("video site stand-in did not start: " + e, e);
        }
    }

    public synchronized void stop() {
        synchronized (VideoSite.class) {
            if (server != null) {
                server.stop(0);
                pool.shutdownNow();
                for (String key : new String[]{SERVING, VERSION, BETA, DATE}) System.clearProperty(key);
            }
            if (running == this) running = null;
        }
    }

    public List<Video> catalogue() {
        return Video.CATALOGUE;
    }

    /** The exact bytes served for a video's itag. */
    public byte[] mediaBytes(String id, int itag) throws IOException {
        Video v = Video.find(id);
        if (v == null || !v.itags().contains(itag)) throw new IllegalArgumentException("no media " + id + "/" + itag);
        return Files.readAllBytes(mediaFile(v, itag).toPath());
    }

    /** What update.json says from now on (until stop; 1.0.0 for both before): stable and beta version, dated today. */
    public void setUpdateVersion(String stable, String beta) {
        System.setProperty(VERSION, stable);
        System.setProperty(BETA, beta);
        System.setProperty(DATE, LocalDate.now(ZoneOffset.UTC).toString());
    }

    static File mediaFile(Video v, int itag) {
        return new File(new File(mediaDir, v.id()), itag == 0 ? "thumb.jpg" : Video.fileName(itag));
    }

    /** Makes every video's files with ffmpeg in a temporary folder (once per JVM), deleted at exit. */
    private static void makeMedia() throws Exception {
        String made = ownMark(MEDIA_DIR);
        if (made != null && new File(made).isDirectory()) {
            mediaDir = new File(made);
            return;
        }
        File dir = Files.createTempDirectory("videosite").toFile();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try (var files = Files.walk(dir.toPath())) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException ignored) {
                // the temporary folder goes with the next clean
            }
        }));
        ExecutorService makers = Executors.newFixedThreadPool(2);
        try {
            List<Callable<Void>> jobs = new ArrayList<>();
            for (Video v : Video.CATALOGUE) {
                File folder = new File(dir, v.id());
                folder.mkdirs();
                jobs.add(() -> {
                    v.make(folder);
                    return null;
                });
            }
            for (Future<Void> f : makers.invokeAll(jobs)) f.get();
        } finally {
            makers.shutdown();
        }
        mediaDir = dir;
        System.setProperty(MEDIA_DIR, MARK + dir.getPath());
    }

    /** A JVM-wide value set by this JVM (without its mark), or null. */
    private static String ownMark(String key) {
        String value = System.getProperty(key, "");
        return value.startsWith(MARK) ? value.substring(MARK.length()) : null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            String path = ex.getRequestURI().getPath();
            Map<String, String> q;
            try {
                q = query(ex.getRequestURI().getRawQuery());
            } catch (IllegalArgumentException e) {
                send(ex, 400, "text/plain", "bad query: " + e.getMessage());
                return;
            }
            String html = "text/html; charset=utf-8";
            Video v;
            if (host.equals("www.youtube.com") && path.equals("/results")) {
                send(ex, 200, html, Pages.searchPage(q.getOrDefault("search_query", ""), q.get("sp")));
            } else if (host.equals("www.youtube.com") && (path.equals("/watch") || path.startsWith("/shorts/"))
                    && (v = Video.find(path.equals("/watch") ? q.get("v") : path.substring(8))) != null) {
                send(ex, 200, html, Pages.watchPage(v));
            } else if (host.equals("www.youtube.com") && path.equals("/s/player/" + Pages.PLAYER_NAME + "/base.js")) {
                send(ex, 200, "text/javascript", Pages.PLAYER_SCRIPT);
            } else if (host.equals("www.youtube.com") && path.equals("/api/timedtext")
                    && (v = Video.find(q.get("v"))) != null && v.captions().containsKey(q.get("lang"))) {
                send(ex, 200, "text/vtt; charset=utf-8", Pages.captions(v, q.get("lang")));
            } else if (host.equals("i.ytimg.com") && path.matches("/vi/[^/]+/mqdefault\\.jpg")
                    && (v = Video.find(path.split("/")[2])) != null) {
                send(ex, 200, "image/jpeg", Files.readAllBytes(mediaFile(v, 0).toPath()), null);
            } else if (host.equals("rr1---sn-stub.googlevideo.com") && path.equals("/videoplayback")) {
                media(ex, q);
            } else if (host.equals("updates.example.org") && path.equals("/ytd/update.json")) {
                String date = System.getProperty(DATE, LocalDate.now(ZoneOffset.UTC).toString());
                String stable = System.getProperty(VERSION, "1.0.0"), beta = System.getProperty(BETA, "1.0.0");
                send(ex, 200, "application/json", Pages.json(Pages.obj("version", stable, "date", date,
                        "changelog", "v" + stable + " (" + date + "): stable release " + stable,
                        "betaVersion", beta, "betaDate", date,
                        "betaChangelog", "v" + beta + " (" + date + "): beta release " + beta)));
            } else {
                send(ex, 404, "text/plain", "not found: " + host + path);
            }
        }
    }

    /** A media file: 404 when unknown, 403 when expired or its signature is missing or wrong; Range aware. */
    private static void media(HttpExchange ex, Map<String, String> q) throws IOException {
        Video v = Video.find(q.get("id"));
        String itag = q.getOrDefault("itag", "");
        if (v == null || !itag.matches("\\d{1,4}") || !v.itags().contains(Integer.parseInt(itag))) {
            send(ex, 404, "text/plain", "no such media");
            return;
        }
        String expire = q.getOrDefault("expire", "");
        if (!expire.matches("\\d{1,12}") || Long.parseLong(expire) < Instant.now().getEpochSecond()
                || v.ciphered() && !Pages.signature(v.id(), Integer.parseInt(itag), Long.parseLong(expire)).equals(q.get("sig"))) {
            send(ex, 403, "text/plain", "expired or not signed");
            return;
        }
        byte[] data = Files.readAllBytes(mediaFile(v, Integer.parseInt(itag)).toPath());
        String type = Video.mimeType(Integer.parseInt(itag)).replaceFirst(";.*", "");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        send(ex, 200, type, data, ex.getRequestHeaders().getFirst("Range"));
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8), null);
    }

    /** Sends body, or the part a "bytes=a-b" / "bytes=a-" / "bytes=-n" range asks for (206; 416 past the end). */
    private static void send(HttpExchange ex, int status, String type, byte[] body, String range) throws IOException {
        int from = 0, to = body.length - 1;
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            long a = m.group(1).isEmpty() ? body.length - Math.min(Long.parseLong(m.group(2)), body.length) : Long.parseLong(m.group(1));
            long b = m.group(1).isEmpty() || m.group(2).isEmpty() ? body.length - 1 : Math.min(Long.parseLong(m.group(2)), body.length - 1);
            if (a >= body.length || a > b) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            from = (int) a;
            to = (int) b;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        int length = to - from + 1;
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
        ex.sendResponseHeaders(status, head || length == 0 ? -1 : length);
        if (!head) ex.getResponseBody().write(body, from, length);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            q.putIfAbsent(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
