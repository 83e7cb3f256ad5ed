/*
 * Worker-thread body for one mux. It creates an FFmpegExecutor and has the owner AppState prepare
 * its output file and arguments. It then runs FFmpeg on the input file with VideoMuxCallback,
 * MuxLogCallback and an empty statistics callback, and copies thumbnails from
 * AppState.thumbsSource to the owner's download id. Finally it parks the thread in its Looper. In
 * this class AppState.processing is cleared only when the executor cannot be created.
 */
package app.dashboard;

import android.os.Looper;
import android.view.WindowManager;

import java.io.File;

import app.ffmpeg.FFmpegExecutor;
import app.logging.AppLog;
import app.storage.Thumbnails;

class MuxRunnable implements Runnable {
    final AppState owner;
    /**
     * The source file handed to FFmpeg; the destination comes from owner.outputFile.
     */
    final File inputFile;

    MuxRunnable(AppState app, File file) {
        this.owner = app;
        this.inputFile = file;
    }

    @Override
    public void run() {
        // Gives this worker thread a Looper; Looper.loop() at the end keeps it serving messages.
        Looper.prepare();

        FFmpegExecutor ffmpegExecutor = null;
        try {
            ffmpegExecutor = new FFmpegExecutor();
        } catch (Exception e) {
            // No job runs and no callback ends this thread: free the flag and end the run here.
            AppLog.error(AppState.LOG_TAG, "Error loading ffmpeg", e);
            AppState.processing = false;
            return;
        }

        VideoMuxCallback videoMuxCallback;
        MuxLogCallback logCallback;

        // Runs before the callbacks are built and before owner.outputFile and owner.ffmpegArgs are
        // read.
        owner.prepareFfmpeg();

        videoMuxCallback = new VideoMuxCallback(owner);
        logCallback = new MuxLogCallback(owner);

        // Statistics are discarded; mux progress comes from the log lines through MuxLogCallback.
        NoOpStatisticsCallback statisticsCallback = new NoOpStatisticsCallback();

        try {
            // Depends on prepareFfmpeg having set owner.outputFile and owner.ffmpegArgs. A null
            // outputFile throws here and lands in the catch below.
            ffmpegExecutor.execute(
                    inputFile.getAbsolutePath(),
                    owner.outputFile.getAbsolutePath(),
                    owner.ffmpegArgs,
                    videoMuxCallback,
                    logCallback,
                    statisticsCallback);

            // Thumbnails are copied only when execute returns without throwing.
            Thumbnails.copyThumbnails(AppState.thumbsSource.getId(), String.valueOf(owner.downloadId));
        } catch (Exception e) {
            // A failure skips the thumbnail copy but still falls through to Looper.loop.
            AppLog.error(AppState.LOG_TAG, "Exception running ffmpeg", e);
        }

        try {
            // Blocks this thread until the looper quits; a BadTokenException is logged and ends
            // the run.
            Looper.loop();
        } catch (WindowManager.BadTokenException e) {
            AppLog.warn("WindowManager.BadTokenException running ffmpeg", AppState.LOG_TAG);
        }
    }
}
