package app.manager;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import caldalio.youtube.downloader.YTD;

import app.dashboard.AppState;
import app.errors.DownloadAbortedException;
import app.errors.InvalidLinkException;
import app.errors.NoFreeSpaceException;
import app.logging.AppLog;
import app.storage.MediaUtils;
import app.storage.Tls12SocketFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * One byte range of one download. While it transfers, the bytes go to "dir/fileName.index.part";
 * once the range is complete that file is renamed to "dir/fileName.index" on the UI thread, just
 * before onFinish, so a chunk file on disk is always a whole range whose events have all been
 * delivered. A resumed chunk continues from the ".part" file's length (HTTP Range).
 */
public class DownloadChunk extends AsyncTask<Void, Long, Throwable> {
    static final String logTag = DownloadChunk.class.getSimpleName();

    private final int index;
    private final int chunkCount;
    private final long chunkSize;
    private final long totalFileSize;
    private final Bundle progress;
    private final int rate;
    private final long id;
    private final URL url;
    private final String audioLink;
    private final String fileName;
    private final String baseName;
    private final String ytid;
    private final int listIndex;
    private final String dir;
    private final String extension;
    private final String type;
    private final DownloadTarget listener;
    private final boolean resume;
    private final Handler handler;

    /** False once the chunk has reported its end (finished, failed or cancelled). */
    private volatile boolean running = true;

    /**
     * rate is the number of progress reports per second; handler receives the start event (the
     * UI thread's when null). Fires onPreDownload.
     */
    public DownloadChunk(int index, int chunkCount, long chunkSize, long totalFileSize, Bundle progress, int rate,
                         long id, String link, String audioLink, String fileName, String baseName, String ytid,
                         int listIndex, String dir, String extension, String type, DownloadTarget listener,
                         boolean resume, Handler handler) throws MalformedURLException {
        this.index = index;
        this.chunkCount = chunkCount;
        this.chunkSize = chunkSize;
        this.totalFileSize = totalFileSize;
        this.progress = progress;
        this.rate = Math.max(rate, 1);
        this.id = id;
        this.url = new URL(link);
        this.audioLink = audioLink;
        this.fileName = fileName;
        this.baseName = baseName;
        this.ytid = ytid;
        this.listIndex = listIndex;
        this.dir = dir;
        this.extension = extension;
        this.type = type;
        this.listener = listener;
        this.resume = resume;
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        listener.onPreDownload(this);
    }

    private File chunkFile() {
        return new File(dir, fileName + "." + index);
    }

    private File partFile() {
        return new File(dir, fileName + "." + index + ".part");
    }

    @Override
    protected Throwable doInBackground(Void... params) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDequeue(DownloadChunk.this);
            }
        });
        File done = chunkFile();
        File part = partFile();
        HttpURLConnection conn = null;
        try {
            checkNetwork();
            if (!resume) {
                done.delete();
                part.delete();
            }
            if (done.exists()) {
                AppLog.debug("id " + id + " chunk " + index + " already on disk", logTag);
                return null;
            }
            // The last chunk (or a download of unknown size) runs to the end of the file.
            long start = index * chunkSize;
            boolean openEnd = index == chunkCount - 1 || chunkSize <= 0;
            long end = openEnd ? -1 : start + chunkSize - 1;
            long have = part.length();
            if (!openEnd && have >= chunkSize) {
                return null;
            }

            conn = (HttpURLConnection) url.openConnection();
            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(
                        new Tls12SocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory()));
            }
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            long from = start + have;
            if (from > 0 || !openEnd) {
                conn.setRequestProperty("Range", "bytes=" + from + "-" + (openEnd ? "" : String.valueOf(end)));
            }
            int code = conn.getResponseCode();
            AppLog.debug("id " + id + " chunk " + index + " from " + from + ": http " + code, logTag);
            if (code == 416 && openEnd && have > 0) {
                // nothing left after the resumed part: the range is whole
                return null;
            }
            if (code == HttpURLConnection.HTTP_FORBIDDEN && linkExpired()) {
                throw new InvalidLinkException("link expired: " + url);
            }
            if (code >= 400) {
                throw new IOException("http error code: " + code);
            }
            long length = conn.getContentLengthLong();
            // a missing folder is left to FileOutputStream: FileNotFoundException
            File folder = new File(dir);
            if (folder.isDirectory() && length > folder.getUsableSpace()) {
                throw new NoFreeSpaceException(length + " bytes needed in " + dir);
            }
            // A server that ignores Range sends the whole file: skip to this chunk's part.
            long skip = code == HttpURLConnection.HTTP_PARTIAL ? 0 : from;
            long toRead = openEnd ? -1 : end - from + 1;
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(part, true)) {
                transfer(in, out, skip, toRead, have, length - skip);
            }
            return null;
        } catch (Throwable t) {
            AppLog.warn("id " + id + " chunk " + index + " stopped: " + t, logTag);
            return t;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * "Network blocked." without a connection; with the "wifi_only" preference, any network other
     * than Wi-Fi is blocked too.
     */
    private void checkNetwork() throws NetworkErrorException {
        ConnectivityManager cm = (ConnectivityManager) YTD.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        if (net == null || !net.isConnected()) {
            throw new NetworkErrorException("Network blocked.");
        }
        if (YTD.settings.getBoolean("wifi_only", false) && net.getType() != ConnectivityManager.TYPE_WIFI) {
            throw new NetworkErrorException("Network blocked. Use wi-fi only enabled.");
        }
    }

    /**
     * True when the link's "expire" parameter (epoch seconds) is in the past.
     */
    private boolean linkExpired() {
        String expire = MediaUtils.extractGroup(url.getQuery(), "(?:^|&)expire=(\\d+)", 1);
        return !expire.isEmpty() && Long.parseLong(expire) < System.currentTimeMillis() / 1000;
    }

    /**
     * Copies toRead bytes (all when negative) after skipping skip, publishing {downloaded, KB/s,
     * eta} rate times a second; expected is the byte count the answer announced (-1 unknown).
     */
    private void transfer(InputStream in, OutputStream out, long skip, long toRead, long have, long expected) throws IOException {
        byte[] buffer = new byte[16384];
        long got = 0;
        long began = SystemClock.elapsedRealtime();
        long lastReport = 0;
        long interval = 1000 / rate;
        int n;
        while ((toRead < 0 || got < toRead) && (n = in.read(buffer)) != -1) {
            if (isCancelled()) {
                throw new DownloadAbortedException("download " + id + " cancelled");
            }
            int off = 0;
            if (skip > 0) {
                off = (int) Math.min(skip, n);
                skip -= off;
            }
            int len = n - off;
            if (toRead >= 0) {
                len = (int) Math.min(len, toRead - got);
            }
            out.write(buffer, off, len);
            got += len;
            long now = SystemClock.elapsedRealtime();
            if (now - lastReport >= interval) {
                lastReport = now;
                long bytesPerSec = got * 1000 / Math.max(now - began, 1);
                long left = (toRead >= 0 ? toRead : expected) - got;
                long eta = bytesPerSec > 0 && left > 0 ? left / bytesPerSec : 0;
                publishProgress(have + got, bytesPerSec / 1024, eta);
            }
        }
        if (isCancelled()) {
            throw new DownloadAbortedException("download " + id + " cancelled");
        }
        long wanted = toRead >= 0 ? toRead : expected;
        if (wanted >= 0 && got < wanted) {
            throw new IOException("connection closed after " + got + " of " + wanted + " bytes");
        }
        publishProgress(have + got, 0L, 0L);
    }

    /**
     * Keeps this chunk's numbers in the shared Bundle and shows the whole download's on the
     * dashboard.
     */
    @Override
    protected void onProgressUpdate(Long... values) {
        long[] sizes = progress.getLongArray("down_size");
        long[] speeds = progress.getLongArray("net_sp");
        long[] times = progress.getLongArray("rem_time");
        sizes[index] = values[0];
        speeds[index] = values[1];
        times[index] = values[2];
        long downloaded = 0;
        long speed = 0;
        long eta = 0;
        for (int i = 0; i < sizes.length; i++) {
            downloaded += sizes[i];
            speed += speeds[i];
            eta = Math.max(eta, times[i]);
        }
        if (AppState.adapter != null) {
            AppState.adapter.updateStatus(id, downloaded, speed, eta);
        }
    }

    @Override
    protected void onPostExecute(Throwable error) {
        running = false;
        File done = chunkFile();
        if (error == null && !done.exists() && !partFile().renameTo(done)) {
            error = new FileNotFoundException("unable to write " + done);
        }
        if (error == null) {
            listener.onFinish(this);
        } else {
            listener.onError(this, error);
        }
    }

    @Override
    protected void onCancelled(Throwable error) {
        running = false;
        listener.onError(this, error instanceof DownloadAbortedException ? error
                : new DownloadAbortedException("download " + id + " cancelled"));
    }

    /** Whether the chunk has yet to report its end. */
    public boolean isRunning() {
        return running;
    }

    public long getId() {
        return id;
    }

    public int getChunkCount() {
        return chunkCount;
    }

    public String getDirectory() {
        return dir;
    }

    public String getFileName() {
        return fileName;
    }

    public String getBaseName() {
        return baseName;
    }

    public String getType() {
        return type;
    }

    public String getExtension() {
        return extension;
    }

    /** The video id the download belongs to. */
    public String getVideoId() {
        return ytid;
    }

    public int getListIndex() {
        return listIndex;
    }

    public String getAudioLink() {
        return audioLink;
    }

    public long getTotalFileSize() {
        return totalFileSize;
    }

    /**
     * The joined file's size once it exists, the expected total before.
     */
    public long getFinishedSize() {
        File whole = new File(dir, fileName);
        return whole.exists() ? whole.length() : totalFileSize;
    }

    /**
     * The bytes of every chunk of this download on disk, also kept in "<id>_partialFileSizeL".
     */
    public long getPartialSize() {
        long size = 0;
        for (int i = 0; i < chunkCount; i++) {
            size += new File(dir, fileName + "." + i).length() + new File(dir, fileName + "." + i + ".part").length();
        }
        YTD.downloadPrefs.edit().putLong(id + "_partialFileSizeL", size).apply();
        return size;
    }
}
