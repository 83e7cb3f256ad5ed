package app.dashboard;

import com.arthenica.ffmpegkit.k_2;
import com.arthenica.ffmpegkit.l_2;

import app.logging.AppLog;
import download.ffmpeg.FFmpegProgressParser;

/**
 * Sends each FFmpeg log line to the owner's log and to the progress parser.
 */
class FFmpegLogCallback implements l_2 {

    final AppState owner;
    /**
     * Captured at construction, so a later change to owner.downloadId does not redirect this
     * callback's progress.
     */
    long downloadId;

    public FFmpegLogCallback(AppState owner, long downloadId) {
        super();
        this.owner = owner;
        this.downloadId = downloadId;
    }

    @Override
    public void a(k_2 logs) {
        String log = logs.toString();

        owner.appendFfmpegLog(log);
        FFmpegProgressParser.parseProgress(log, downloadId);

        AppLog.debug(log, AppState.LOG_TAG);
    }
}
