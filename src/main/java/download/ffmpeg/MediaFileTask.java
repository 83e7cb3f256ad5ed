/*
 * Converts one finished opus download into an ogg file on an FFmpeg session and records each stage
 * in DownloadHistory. run marks the entry IN_PROGRESS and starts the session, with this object as
 * both completion and log callback. Log lines go to FFmpegProgressParser under the download id.
 * Completion stores the result, broadcasts a dashboard refresh and clears AppState.processing.
 */
package download.ffmpeg;

import android.content.Intent;

import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.LogCallback;

import app.dashboard.AppState;
import app.dashboard.NoOpStatisticsCallback;
import app.ffmpeg.FFmpegExecutor;
import app.logging.AppLog;
import app.storage.DownloadHistory;
import app.storage.MediaUtils;

import caldalio.youtube.downloader.YTD;

import java.io.File;

/**
 * Wraps a downloaded opus stream into an ogg file with ffmpeg (stream copy), then deletes the opus.
 * The history entry of the download goes IN_PROGRESS, then COMPLETED on the ogg or FAILED.
 */
public class MediaFileTask implements Runnable, FFmpegSessionCompleteCallback, LogCallback {
    static final String logTag = "o";

    /**
     * The opus source; target is the ogg being written, and dir, id, ytid and listIndex are passed
     * through to the history entry.
     */
    final String opusPath;
    final File target;
    final String dir;
    final long id;
    final String ytid;
    final int listIndex;
    final String fileName;

    public MediaFileTask(String opusPath, File target, String dir, long id, String ytid, int listIndex) {
        this.opusPath = opusPath;
        this.target = target;
        this.dir = dir;
        this.id = id;
        this.ytid = ytid;
        this.listIndex = listIndex;
        this.fileName = new File(opusPath).getName();
    }

    @Override
    public void run() {
        try {
            saveStatus("IN_PROGRESS", 0L);
            // -vn drops any video stream and -c:a copy keeps the audio packets unchanged, so only
            // the container changes.
            new FFmpegExecutor().execute(opusPath, target.getAbsolutePath(), "-vn -c:a copy", this, this, new NoOpStatisticsCallback());
        } catch (Throwable th) {
            AppLog.error(logTag, "Error in MediaFileTask", th);
            // Clears the flag so that a failed start does not leave it set.
            AppState.processing = false;
        }
    }

    /** The completion callback: 0 keeps the ogg, 9 and 255 are a user stop, others fail. */
    @Override
    public void apply(FFmpegSession session) {
        int code = session.getReturnCode().getValue();
        AppLog.info("FFmpeg process exit value: " + code, logTag);
        if (code == 0) {
            // The new ogg is handed to the media scanner as audio.
            MediaUtils.scanMediaFiles(new String[]{target.getAbsolutePath()}, new String[]{"audio/*"});
            new DeleteSingleFileTask(this).execute(opusPath);
            // The stored size is the ogg's length on disk once ffmpeg has finished.
            saveStatus("COMPLETED", target.length());
        } else if (code != 9 && code != 255) {
            saveStatus("FAILED", 0L);
        } else {
            // A user stop saves no status, so the entry keeps the last status saved: IN_PROGRESS.
            AppLog.warn("FFmpeg process stopped by user", logTag);
        }
        // Sent on every outcome, so the dashboard shows the new state.
        YTD.getAppContext().sendBroadcast(new Intent("example.youtube.downloader.ACTION_REFRESH_DASHBOARD"));
        AppState.processing = false;
    }

    /** The log callback: every line feeds the progress of this download. */
    @Override
    public void apply(Log log) {
        FFmpegProgressParser.parseProgress(log.toString(), id);
    }

    private void saveStatus(String status, long size) {
        // Always saved as type "AUDIO-ONLY", under the string form of id and the ogg name without
        // its extension.
        DownloadHistory.save(String.valueOf(id), "AUDIO-ONLY", ytid, listIndex, status, dir,
                target.getName(), MediaUtils.getNameWithoutExtension(target.getName()), "", size, false);
    }
}
