package download.ffmpeg;

import app.logging.AppLog;

class FFmpegMuxLogCallback implements com.arthenica.ffmpegkit.l_2 {
    final FFmpegMuxTask task;

    FFmpegMuxLogCallback(FFmpegMuxTask ffmpegMuxTask) {
        this.task = ffmpegMuxTask;
    }

    @Override
    public void a(com.arthenica.ffmpegkit.k_2 logEntry) {
        String log = logEntry.toString();
        // Progress is parsed before the line is logged, under this task's id.
        FFmpegProgressParser.parseProgress(log, task.taskId);
        AppLog.debug(log, FFmpegMuxTask.logTag);
    }
}
