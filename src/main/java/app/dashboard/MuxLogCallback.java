/*
 * FFmpeg log callback used by MuxRunnable. Each log entry goes as text to
 * FFmpegProgressParser.parseProgress with the owner's current download id, then to the debug log.
 */
package app.dashboard;

import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.LogCallback;

import app.logging.AppLog;
import download.ffmpeg.FFmpegProgressParser;

/**
 * Feeds each FFmpeg log line of a mux to the progress parser and the log. It reads
 * owner.downloadId at each call, unlike FFmpegLogCallback.
 */
class MuxLogCallback implements LogCallback {

    final AppState owner;

    MuxLogCallback(AppState owner) {
        this.owner = owner;
    }

    @Override
    public void apply(Log log) {
        String stats = log.toString();

        FFmpegProgressParser.parseProgress(stats, owner.downloadId);

        AppLog.debug(stats, AppState.LOG_TAG);
    }
}
