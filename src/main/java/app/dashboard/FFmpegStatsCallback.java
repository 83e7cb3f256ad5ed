package app.dashboard;

import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.LogCallback;

import app.logging.AppLog;
import download.ffmpeg.FFmpegProgressParser;

/**
 * Feeds FFmpeg statistics to the progress parser. It reads owner.downloadId at each call, unlike
 * FFmpegLogCallback.
 */
class FFmpegStatsCallback implements LogCallback {

    final AppState owner;

    FFmpegStatsCallback(AppState owner) {
        this.owner = owner;
    }

    @Override
    public void apply(Log log) {
        String stats = log.toString();

        FFmpegProgressParser.parseProgress(stats, owner.downloadId);

        AppLog.debug(stats, AppState.LOG_TAG);
    }
}
