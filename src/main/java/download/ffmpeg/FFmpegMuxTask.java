/*
 * Runs one mux job, combining a video file and an audio file into one mp4 in outputDir. run shows
 * an in-progress toast, logs the same text, saves IN_PROGRESS history, broadcasts a refresh, and
 * then passes both input paths and outputFile to FFmpegExecutor.mux. FFmpegMuxCallback and
 * FFmpegMuxLogCallback read this task's fields afterwards. taskId ties together the history entry,
 * progress updates and the preference keys cleared on success.
 */
package download.ffmpeg;

import android.content.Intent;
import android.widget.Toast;

import app.dashboard.AppState;
import app.dashboard.NoOpStatisticsCallback;
import app.ffmpeg.FFmpegExecutor;
import app.logging.AppLog;
import app.storage.DownloadHistory;
import app.storage.MediaUtils;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;

import java.io.File;

public class FFmpegMuxTask implements Runnable {
    /**
     * Log tag shared by this task and its callbacks and DeleteFilesTask.
     */
    static final String logTag = "l";

    /**
     * This task's inputs (one pair per task, as several tasks can wait in the queue); run, the
     * callback and DeleteFilesTask read them.
     */
    final String inputVideoPath;
    final String inputAudioPath;
    /**
     * Used as the history id, the progress id, and the prefix of the "_link" and "_ao-link"
     * preference keys.
     */
    final long taskId;
    final String videoId;
    final String quality, outputDir, outputName;
    final int index;
    final File outputFile;

    public FFmpegMuxTask(String videoPath, String audioPath, String outputDir, String outputNameWithoutExt, String quality, long taskId, String videoId, int index) {
        this.inputVideoPath = videoPath;
        this.inputAudioPath = audioPath;


        this.taskId = taskId;
        this.videoId = videoId;
        this.index = index;
        this.quality = quality;
        this.outputDir = outputDir;
        // The suffix and extension are always appended. For example, "clip" becomes
        // "clip_MUX.mp4", and outputFile is outputDir/clip_MUX.mp4.
        this.outputName = outputNameWithoutExt + "_MUX.mp4";
        this.outputFile = new File(outputDir, outputName);
    }

    /**
     * Called by FFmpegMuxCallback on any nonzero exit code. It only logs and shows a toast;
     * history is saved by the caller.
     */
    final void onMuxFailed() {
        AppLog.warn(outputName + " MUX failed", FFmpegMuxTask.logTag);
        Toast.makeText(YTD.getAppContext(),
                this.outputName
                        + ": MUX "
                        + YTD.getAppContext().getString(R.string.json_status_failed),
                Toast.LENGTH_SHORT).show();

    }

    @Override
    public void run() {
        try {
            FFmpegExecutor cmdFFmpeg = new FFmpegExecutor();

            String status = "MUX " + YTD.getAppContext().getString(R.string.json_status_in_progress);

            Toast.makeText(YTD.getAppContext(),
                    this.outputName
                            + ": "
                            + status,
                    Toast.LENGTH_SHORT).show();
            AppLog.info(this.outputName
                    + ": "
                    + status, FFmpegMuxTask.logTag);

            // The size is 0L until FFmpegMuxCallback saves COMPLETED with the output length.
            DownloadHistory.save(String.valueOf(this.taskId),
                    "VIDEO-MUX",
                    this.videoId,
                    this.index,
                    "IN_PROGRESS",
                    this.outputDir,
                    this.outputName,
                    MediaUtils.getNameWithoutExtension(this.outputName),
                    quality,
                    0L,
                    false);
            YTD.getAppContext().sendBroadcast(new Intent("example.youtube.downloader.ACTION_REFRESH_DASHBOARD"));

            FFmpegMuxCallback cmdFFmpegCallback = new FFmpegMuxCallback(this);
            FFmpegMuxLogCallback logCallback = new FFmpegMuxLogCallback(this);

            NoOpStatisticsCallback statisticsCallback = new NoOpStatisticsCallback();

            // The inputs are passed as paths and the output as a File. The inputs are deleted only
            // by the callback, after success.
            cmdFFmpeg.mux(inputVideoPath, inputAudioPath, outputFile, cmdFFmpegCallback, logCallback, statisticsCallback);

        } catch (Throwable th) {
            AppLog.error(FFmpegMuxTask.logTag, "Error in FFmpegMuxTask", th);
            // No callback will clear the flag: free the task queue for the next job.
            AppState.processing = false;
        }
    }
}
