/*
 * Reads a URL's whole body as UTF-8 text through HttpURLConnection and gives HTTPS connections a
 * Tls12SocketFactory around the default factory. Any non-200 code or exception yields "", so
 * callers cannot tell a failure from an empty body.
 */
package app.storage;

import app.logging.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * Fetches a page's text over HTTPS (TLS 1.2).
 */
public class ContentFetcher {
    static final String logTag = ContentFetcher.class.getSimpleName();

    /**
     * The body of a 200 answer as UTF-8 text; "" for any other answer or failure.
     */
    public String fetch(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Plain HTTP connections keep the default sockets.
            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(
                        new Tls12SocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory()));
            }
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // getResponseCode sends the request; a timeout or network error here lands in the
            // catch.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                AppLog.warn("http error code: " + code + " fetching " + url, logTag);
                return "";
            }
            // The body is buffered in memory 8 KiB at a time and decoded once at the end, so
            // multi-byte characters split across reads still decode correctly.
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            AppLog.error(logTag, "unable to fetch " + url, e);
            return "";
        } finally {
            // Runs on every path, including the early returns.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
