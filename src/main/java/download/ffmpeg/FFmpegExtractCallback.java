/*
 * Finishes an AudioExtractTask once its FFmpeg session ends, branching on the exit code. Code 0
 * writes ID3 tags in MP3 mode, scans the output, may delete the source, removes the file's saved
 * preferences and records COMPLETED. Codes 9 and 255 are logged as a user stop with no history
 * save. Any other code records FAILED. Every outcome ends with a hard dashboard refresh and clears
 * AppState.processing, which frees the queue for the next job.
 */
package download.ffmpeg;

import android.content.Intent;

import app.dashboard.AppState;
import app.logging.AppLog;
import app.storage.DownloadHistory;
import app.storage.MediaUtils;
import app.storage.ProcessMonitor;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class FFmpegExtractCallback implements com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback {

    final AudioExtractTask task;

    FFmpegExtractCallback(AudioExtractTask task) {
        this.task = task;
    }

    @Override
    public void apply(com.arthenica.ffmpegkit.FFmpegSession session) {
        int code = session.getReturnCode().getValue();
        AppLog.info("FFmpeg process exit value: " + code, AudioExtractTask.logTag);

        // The output name without its extension is both the ID3 title and the history title.
        String guessedTitleFromVideoFileName = MediaUtils.getNameWithoutExtension(task.outputFile.getName());

        // Success; only this branch touches tags, the media store, the source file and the
        // preferences.
        if (code == 0) {
            ProcessMonitor.reset();

            if (task.mode.equals("AUDIO-MP3")) {
                AppLog.debug("writing ID3 tags...", AudioExtractTask.logTag);

                String albumName = YTD.getAppContext().getString(R.string.app_name_short);
                String trackName;
                Date currentDate = new Date();

                // The track name is the short app name, "_", then a timestamp: two-digit year,
                // month and day, a dash, then 24-hour hour, minute and second. Locale.ENGLISH
                // keeps the digits the same on any device locale.
                String pattern = "yyMMdd-HHmmss";
                SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
                String date = sdf.format(currentDate);
                trackName = YTD.getAppContext().getString(R.string.app_name_short)
                        .concat("_")
                        .concat(date);
                String trackNumber = null;

                MediaUtils.writeId3Tags(task.outputFile,
                        albumName,
                        trackName,
                        guessedTitleFromVideoFileName,
                        trackNumber,
                        MediaUtils.getDefaultTagValue(),
                        task.fileBaseName);
            }

            MediaUtils.scanMediaFiles(new String[]{task.outputFile.getAbsolutePath()}, new String[]{"audio/*"});

            // Deletion runs when either this setting (default false) or the task's deleteSource
            // flag is on.
            boolean automatic_removeVideo = YTD.settings.getBoolean("ffmpeg_auto_rem_video", false);
            AppLog.debug("ffmpeg_auto_rem_video: " + automatic_removeVideo, AudioExtractTask.logTag);

            if (automatic_removeVideo || task.deleteSource) {
                new DeleteFileTask(task).execute(task.sourceFile);
            }

            // Drops the two per-file preference entries keyed by fileBaseName plus a fixed suffix,
            // so nothing for this file is left behind after success.
            YTD.downloadPrefs.edit()
                    .remove(task.fileBaseName + "_mp3_ops_aofilename")
                    .remove(task.fileBaseName + "_mp3_ops_aobasename")
                    .apply();

            // Same id as the IN_PROGRESS save in AudioExtractTask.run; the size now comes from
            // outputFile.length().
            DownloadHistory.save(String.valueOf(task.currentTaskId),
                    task.mode,
                    task.sourceLink,
                    task.itemIndex,
                    "COMPLETED",
                    task.outputFile.getParent(),
                    task.outputFile.getName(),
                    guessedTitleFromVideoFileName,
                    "",
                    task.outputFile.length(),
                    false);
        } else if (code != 9 && code != 255) {
            // Reached for nonzero codes other than 9 and 255. The entry is saved as FAILED with
            // size 0L.
            DownloadHistory.save(String.valueOf(task.currentTaskId),
                    task.mode,
                    task.sourceLink,
                    task.itemIndex,
                    "FAILED",
                    task.outputFile.getParent(),
                    task.outputFile.getName(),
                    guessedTitleFromVideoFileName,
                    "",
                    0L,
                    false);
        } else {
            // No history save in this branch, unlike the other two.
            AppLog.warn("FFmpeg process stopped by user", AudioExtractTask.logTag);
        }

        Intent intent = new Intent("example.youtube.downloader.ACTION_REFRESH_DASHBOARD");
        // Unlike the refresh sent by AudioExtractTask.run, this one asks for a hard refresh.
        intent.putExtra("example.youtube.downloader.EXTRA_HARD_REFRESH", true);
        YTD.getAppContext().sendBroadcast(intent);

        // Cleared on every exit code, so the queue is never left blocked by a finished session.
        AppState.processing = false;
    }
}
