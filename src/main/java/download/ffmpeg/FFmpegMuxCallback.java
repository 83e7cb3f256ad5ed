/*
 * Finishes an FFmpegMuxTask once its FFmpeg session ends. Code 0 shows a toast, scans the new
 * video, deletes both inputs, records COMPLETED with the output size and removes the task's link
 * preferences. Unlike the extraction callback, any nonzero code counts as a failure: onMuxFailed
 * shows the toast and FAILED is recorded. Both paths refresh the dashboard and clear
 * AppState.processing.
 */
package download.ffmpeg;

import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import app.dashboard.AppState;
import app.logging.AppLog;
import app.storage.DownloadHistory;
import app.storage.MediaUtils;
import app.storage.ProcessMonitor;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;

class FFmpegMuxCallback implements com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback {
    final FFmpegMuxTask task;

    FFmpegMuxCallback(FFmpegMuxTask task) {
        this.task = task;
    }

    @Override
    public void apply(com.arthenica.ffmpegkit.FFmpegSession session) {
        // Toast needs a Looper on this thread; a pool thread that ran an earlier job has one
        // already.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        // Only zero counts as success; codes 9 and 255 get no special handling here.
        int code = session.getReturnCode().getValue();
        AppLog.info("FFmpeg process exit value: " + code, FFmpegMuxTask.logTag);

        if (code == 0) {
            ProcessMonitor.reset();

            Toast.makeText(YTD.getAppContext(),
                    task.outputName
                            + ": MUX "
                            + YTD.getAppContext().getString(R.string.json_status_completed),
                    Toast.LENGTH_SHORT).show();

            MediaUtils.scanMediaFiles(
                    new String[]{task.outputFile.getAbsolutePath()},
                    new String[]{"video/*"});

            // Inputs are deleted only after a successful mux.
            new DeleteFilesTask(task).execute(task.inputVideoPath, task.inputAudioPath);

            DownloadHistory.save(String.valueOf(task.taskId),
                    "VIDEO-MUX",
                    task.videoId,
                    task.index,
                    "COMPLETED",
                    task.outputDir,
                    task.outputName,
                    MediaUtils.getNameWithoutExtension(task.outputName),
                    task.quality,
                    task.outputFile.length(),
                    false);

            // The two link preferences are keyed by taskId and removed only after success, so they
            // remain after a failure.
            YTD.downloadPrefs.edit()
                    .remove(task.taskId + "_link")
                    .remove(task.taskId + "_ao-link")
                    .apply();
        } else {
            // The inputs are kept on failure. onMuxFailed needs the Looper prepared at the top of
            // this method.
            task.onMuxFailed();

            DownloadHistory.save(String.valueOf(task.taskId),
                    "VIDEO-MUX",
                    task.videoId,
                    task.index,
                    "FAILED",
                    task.outputDir,
                    task.outputName,
                    MediaUtils.getNameWithoutExtension(task.outputName),
                    task.quality,
                    0L,
                    false);
        }

        YTD.getAppContext().sendBroadcast(new Intent("example.youtube.downloader.ACTION_REFRESH_DASHBOARD"));

        // Cleared after both outcomes, so the next queued job can start.
        AppState.processing = false;
    }

}
