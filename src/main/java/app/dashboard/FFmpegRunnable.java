/*
 * Runs one FFmpeg audio job on its own thread. It loads the executor, prepares owner, wires the
 * completion, log and no-op statistics callbacks, starts extractAudio and then keeps the thread's
 * Looper running. The completion callback later clears AppState.processing, except when the
 * executor fails to load, where this run clears the flag itself.
 */
package app.dashboard;

import android.os.Looper;
import android.view.WindowManager;

import java.io.File;

import app.ffmpeg.FFmpegExecutor;

import app.logging.AppLog;
import app.storage.Thumbnails;

class FFmpegRunnable implements Runnable {

    final AppState owner;
    final boolean replace;
    final File output;
    final String inputArgs;
    final String outputArgs;

    FFmpegRunnable(AppState owner, boolean replace, File output, String inputArgs, String outputArgs) {
        this.owner = owner;
        this.replace = replace;
        this.output = output;
        this.inputArgs = inputArgs;
        this.outputArgs = outputArgs;
    }

    @Override
    public void run() {
        // Prepared unconditionally, so each FFmpegRunnable needs a thread with no Looper yet,
        // since Looper.prepare throws on a thread that already has one.
        Looper.prepare();

        FFmpegExecutor ffmpegExecutor = null;
        try {
            ffmpegExecutor = new FFmpegExecutor();
        } catch (Exception e) {
            // When loading fails, no job runs and no callback ends this thread: free the flag and
            // end the run here.
            AppLog.error(AppState.LOG_TAG, "Error loading ffmpeg. ", e);
            AppState.processing = false;
            return;
        }

        owner.prepareForRun();

        AudioExtractCallback executeCallback = new AudioExtractCallback(owner, AppState.currentItem, replace);
        // The log callback copies owner.downloadId now, after prepareForRun, so later changes to
        // the field do not reach it.
        FFmpegLogCallback logCallback = new FFmpegLogCallback(owner, owner.downloadId);
        NoOpStatisticsCallback statisticsCallback = new NoOpStatisticsCallback();

        try {
            ffmpegExecutor.extractAudio(output, owner.outputFile, inputArgs, outputArgs, executeCallback, logCallback, statisticsCallback);

            Thumbnails.copyThumbnails(AppState.currentItem.getId(), String.valueOf(owner.downloadId));
        } catch (Exception e) {
            AppLog.error(AppState.LOG_TAG, "Exception running ffmpeg", e);
        }

        try {
            // Blocks here handling this thread's messages. A BadTokenException thrown from one of
            // them ends the loop and is only logged.
            Looper.loop();
        } catch (WindowManager.BadTokenException e) {
            AppLog.warn("WindowManager.BadTokenException running ffmpeg", AppState.LOG_TAG);
        }
    }
}
