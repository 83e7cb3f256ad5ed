/*
 * Probes the stored link in the background, then decides on the UI thread. doInBackground sends a
 * one-byte ranged request to the link stored under id + "_link" in YTD.downloadPrefs. From the
 * answer, onPostExecute picks a resume, a network-error toast or AppState.refreshLinks. resume
 * rebuilds one DownloadChunk per stored chunk from the same preferences and registers them in
 * DownloadRegistry.chunkMap under the numeric id.
 */
package app.dashboard;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import app.download.DownloadTasks;
import app.logging.AppLog;
import app.manager.DownloadChunk;
import app.manager.DownloadPoolConfig;
import app.manager.DownloadRegistry;
import app.manager.DownloadTarget;
import app.storage.MediaUtils;

/**
 * Restarts a paused, failed or expired download: asks the stored link for its first byte; a
 * link that still answers resumes the chunks where they stopped (as NetworkReceiver does), an
 * expired or missing one has its video scraped again (AppState.refreshLinks).
 */
class LaunchTask extends AsyncTask<DownloadItem, Void, Integer> {
    final AppState owner;
    /**
     * Set in doInBackground and read by onPostExecute and resume, so one instance serves a single
     * execution.
     */
    DownloadItem item;

    LaunchTask(AppState owner) {
        this.owner = owner;
    }

    /** The HTTP code of the stored link; 0 when there is none, -1 when the network fails. */
    @Override
    protected Integer doInBackground(DownloadItem... params) {
        item = params[0];
        String link = YTD.downloadPrefs.getString(item.getId() + "_link", "");
        // No stored link gives 0, which is neither 200/206 nor -1, so onPostExecute takes the
        // refresh branch.
        if (link.isEmpty()) {
            return 0;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
            // Asks for byte 0 only, so a live link answers without sending the file body.
            connection.setRequestProperty("Range", "bytes=0-0");
            int code = connection.getResponseCode();
            // Any HTTP code, such as 403 or 404, is returned as is; only an IOException maps to
            // -1.
            connection.disconnect();
            return code;
        } catch (IOException e) {
            AppLog.warn("link check failed: " + e, AppState.LOG_TAG);
            return -1;
        }
    }

    @Override
    protected void onPostExecute(Integer code) {
        AppLog.info("restart of " + item.getId() + ": link answers " + code, AppState.LOG_TAG);
        // For example, 206 resumes, while a 403 from an expired link goes to refreshLinks.
        if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
            resume();
        } else if (code == -1) {
            Toast.makeText(YTD.getAppContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
        } else {
            AppState.refreshLinks(item, YTD.refreshSource);
        }
    }

    private void resume() {
        String key = item.getId();
        // The entry id must be numeric: parseLong throws NumberFormatException otherwise, and
        // nothing here catches it.
        long id = Long.parseLong(key);
        String link = YTD.downloadPrefs.getString(key + "_link", "");
        String aoLink = YTD.downloadPrefs.getString(key + "_ao-link", "");
        // Missing preferences default to one chunk of size 0 and a total size of 0.
        int chunksTotal = YTD.downloadPrefs.getInt(key + "_chunksTotal", 1);
        long chunksSize = YTD.downloadPrefs.getLong(key + "_chunksSizeL", 0);
        long totalFileSize = YTD.downloadPrefs.getLong(key + "_totalFileSizeL", 0);
        DownloadTarget listener = DownloadTasks.createDownloadListener(item, true, false);

        // One Bundle with arrays sized to the chunk count is passed to every chunk.
        Bundle progress = new Bundle();
        progress.putLongArray("down_size", new long[chunksTotal]);
        progress.putLongArray("net_sp", new long[chunksTotal]);
        progress.putLongArray("rem_time", new long[chunksTotal]);

        DownloadChunk[] tasks = new DownloadChunk[chunksTotal];
        try {
            for (int i = 0; i < chunksTotal; i++) {
                tasks[i] = new DownloadChunk(i, chunksTotal, chunksSize, totalFileSize, progress, 1, id, link, aoLink,
                        item.getFileName(), item.getTitle(), item.getVideoId(), item.getPosition(), item.getFolder(),
                        item.getExtra(), item.getType(), listener, true, AppState.downloadHandler);
                // Each chunk starts as soon as it is built, on an executor from
                // DownloadPoolConfig.createExecutor, which is called once per chunk.
                tasks[i].executeOnExecutor(DownloadPoolConfig.createExecutor(MediaUtils.getThreadCount(), chunksTotal));
            }
            // Runs only after every chunk has started. A MalformedURLException skips registration,
            // though chunks started before it keep running.
            DownloadRegistry.chunkMap.put(id, tasks);
        } catch (MalformedURLException e) {
            AppLog.error(AppState.LOG_TAG, "unable to restart " + key, e);
        }
    }
}
