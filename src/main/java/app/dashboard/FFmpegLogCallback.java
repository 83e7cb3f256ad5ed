/*
 * Receives each FFmpeg log entry for one job. The text is appended to owner's log, parsed for
 * progress under the job's downloadId, and written to the debug log.
 */
package app.dashboard;

import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.LogCallback;

import app.logging.AppLog;
import download.ffmpeg.FFmpegProgressParser;

class FFmpegLogCallback implements LogCallback {

    final AppState owner;
    long downloadId;

    public FFmpegLogCallback(AppState owner, long downloadId) {
        super();
        this.owner = owner;
        this.downloadId = downloadId;
    }

    @Override
    public void apply(Log logEntry) {
        String log = logEntry.toString();

        owner.appendFfmpegLog(log);
        FFmpegProgressParser.parseProgress(log, downloadId);

        AppLog.debug(log, AppState.LOG_TAG);
    }
}
