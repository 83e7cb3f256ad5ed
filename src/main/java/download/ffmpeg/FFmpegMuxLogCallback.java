/*
 * Passes each mux log line to FFmpegProgressParser under the task's id, then writes it to the
 * debug log.
 */
package download.ffmpeg;

import app.logging.AppLog;

class FFmpegMuxLogCallback implements com.arthenica.ffmpegkit.LogCallback {
    final FFmpegMuxTask task;

    FFmpegMuxLogCallback(FFmpegMuxTask ffmpegMuxTask) {
        this.task = ffmpegMuxTask;
    }

    @Override
    public void apply(com.arthenica.ffmpegkit.Log logEntry) {
        String log = logEntry.toString();
        // taskId is read from the task on each line, so progress is reported under the same id as
        // the history entry.
        FFmpegProgressParser.parseProgress(log, task.taskId);
        AppLog.debug(log, FFmpegMuxTask.logTag);
    }
}
