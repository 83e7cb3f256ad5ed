/*
 * Writes each FFmpeg log line from an extraction at verbose level and passes it to
 * FFmpegProgressParser under this task's id, so the dashboard progress updates.
 */
package download.ffmpeg;

import app.logging.AppLog;

class FFmpegExtractLogCallback implements com.arthenica.ffmpegkit.LogCallback {

    /**
     * The id that FFmpegProgressParser uses to tell this task's lines from another task's.
     */
    long taskID;

    public FFmpegExtractLogCallback(long taskID) {
        this.taskID = taskID;
    }

    @Override
    public void apply(com.arthenica.ffmpegkit.Log logEntry) {
        String logMessage = logEntry.toString();

        AppLog.verbose(logMessage, AudioExtractTask.logTag);

        FFmpegProgressParser.parseProgress(logMessage, taskID);
    }
}
