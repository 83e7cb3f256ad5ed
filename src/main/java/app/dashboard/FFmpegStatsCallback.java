package app.dashboard;

import com.arthenica.ffmpegkit.k_2;
import com.arthenica.ffmpegkit.l_2;

import app.logging.AppLog;
import download.ffmpeg.FFmpegProgressParser;

/**
 * Feeds FFmpeg statistics to the progress parser. It reads owner.downloadId at each call, unlike
 * FFmpegLogCallback.
 */
class FFmpegStatsCallback implements l_2 {

    final AppState owner;

    FFmpegStatsCallback(AppState owner) {
        this.owner = owner;
    }

    @Override
    public void a(k_2 statistics) {
        String stats = statistics.toString();

        FFmpegProgressParser.parseProgress(stats, owner.downloadId);

        AppLog.debug(stats, AppState.LOG_TAG);
    }
}
