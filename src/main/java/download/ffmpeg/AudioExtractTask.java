/*
 * Runs one audio-extraction job. It records an IN_PROGRESS history entry, asks the dashboard to
 * refresh, and then starts FFmpegExecutor.extractAudio with an FFmpegExtractCallback and an
 * FFmpegExtractLogCallback built for this task. The completion callback reads this task's fields
 * to finish the job and clears AppState.processing. run clears that flag itself only when starting
 * the job throws. The mode is chosen once, from whether mp3Options is null.
 */
package download.ffmpeg;

import android.content.Intent;

import app.dashboard.AppState;
import app.dashboard.NoOpStatisticsCallback;
import app.ffmpeg.FFmpegExecutor;
import app.logging.AppLog;
import app.storage.DownloadHistory;
import app.storage.MediaUtils;

import caldalio.youtube.downloader.YTD;

import java.io.File;

public class AudioExtractTask implements Runnable {
    /**
     * Log tag shared by this task, FFmpegExtractCallback, FFmpegExtractLogCallback and
     * DeleteFileTask, so all lines from an extraction job carry the same tag.
     */
    static final String logTag = "e";

    final File sourceFile, outputFile;
    private final String inputOptions, mp3Options;
    /**
     * Read after a successful run: when true, FFmpegExtractCallback deletes sourceFile, and
     * DeleteFileTask then keeps the history entry for fileBaseName.
     */
    final boolean deleteSource;
    final String fileBaseName, sourceLink;
    final int itemIndex;
    final String mode;
    /**
     * The history id of this task; the completion callback reads it when the session ends (one
     * per task, as several tasks can wait in the queue).
     */
    final long currentTaskId;

    public AudioExtractTask(long currentTaskId, File sourceFile, File outputFile, String inputOptions, String mp3Options, String fileBaseName, String sourceLink, int itemIndex, boolean deleteSource) {
        this.deleteSource = deleteSource;
        this.sourceFile = sourceFile;
        this.outputFile = outputFile;
        this.inputOptions = inputOptions;
        this.mp3Options = mp3Options;
        this.fileBaseName = fileBaseName;
        this.sourceLink = sourceLink;
        this.itemIndex = itemIndex;
        this.currentTaskId = currentTaskId;
        // A null mp3Options gives "AUDIO-EXTR", anything else gives "AUDIO-MP3". The callback
        // writes ID3 tags only in "AUDIO-MP3" mode, and both strings are stored as the history
        // entry's mode.
        this.mode = (mp3Options == null) ? "AUDIO-EXTR" : "AUDIO-MP3";
    }

    @Override
    public void run() {
        try {
            FFmpegExecutor cmdFFmpeg = new FFmpegExecutor();

            // The id is currentTaskId, the same id the completion callback later saves under. The
            // size stays 0L until the COMPLETED save.
            DownloadHistory.save(String.valueOf(currentTaskId),
                    mode,
                    sourceLink,
                    itemIndex,
                    "IN_PROGRESS",
                    outputFile.getParent(),
                    outputFile.getName(),
                    MediaUtils.getNameWithoutExtension(outputFile.getName()),
                    "",
                    0L,
                    false);
            YTD.getAppContext().sendBroadcast(new Intent("example.youtube.downloader.ACTION_REFRESH_DASHBOARD"));

            FFmpegExtractCallback cmdFFmpegCallback = new FFmpegExtractCallback(this);
            FFmpegExtractLogCallback logCallback = new FFmpegExtractLogCallback(currentTaskId);

            NoOpStatisticsCallback statisticsCallback = new NoOpStatisticsCallback();

            // From here on the completion callback finishes the job: history, tags, media scan,
            // source deletion and clearing AppState.processing.
            cmdFFmpeg.extractAudio(
                    sourceFile,
                    outputFile,
                    inputOptions,
                    mp3Options,
                    cmdFFmpegCallback,
                    logCallback,
                    statisticsCallback);

        } catch (Throwable th) {
            AppLog.error(AudioExtractTask.logTag, "Error in FFmpegExtractAudioTask", th);
            // No callback will clear the flag: free the task queue for the next job.
            AppState.processing = false;
        }
    }
}
