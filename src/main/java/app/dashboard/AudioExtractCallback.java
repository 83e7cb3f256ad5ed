/*
 * Finishes an audio extraction or conversion job when its FFmpeg session completes, branching on
 * the session's return code. On 0 it confirms the output through owner.checkOutput, then tags,
 * scans and records the file as COMPLETED, or warns and drops the history entry when the check
 * fails. Codes 9 and 255 are only logged as a user stop. Any other code marks the job failed,
 * records FAILED and deletes the partial output. Every path then calls owner.onFfmpegFinished and
 * clears the shared AppState.processing flag that the dialog listeners check before starting new
 * work.
 */
package app.dashboard;

import android.os.Looper;
import android.widget.Toast;

import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;
import caldalio.youtube.downloader._MainActivity;

import java.io.File;

import app.logging.AppLog;
import app.storage.DownloadHistory;
import app.storage.MediaUtils;
import app.storage.ProcessMonitor;
import app.storage.PopUpDialog;
import app.storage.StorageFileUtils;

class AudioExtractCallback implements FFmpegSessionCompleteCallback {

    final AppState owner;
    DownloadItem sourceItem;
    /**
     * Comes from FFmpegRunnable's replace flag, and only a successful, checked result acts on it.
     */
    boolean deleteSource;

    public AudioExtractCallback(AppState owner, DownloadItem sourceItem, boolean deleteSource) {
        super();
        this.owner = owner;
        this.sourceItem = sourceItem;
        this.deleteSource = deleteSource;
    }

    @Override
    public void apply(FFmpegSession session) {
        String result;

        // The toasts and dialog below need a Looper on this callback thread; a pool thread that ran
        // an earlier job has one already.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        int rc = session.getReturnCode().getValue();
        AppLog.info("FFmpeg process exit value: " + rc, AppState.LOG_TAG);

        if (rc == 0) {
            ProcessMonitor.reset();

            // isConversion chooses the message and decides whether ID3 tags are written.
            if (!owner.isConversion) {
                result = YTD.getAppContext().getString(R.string.audio_extr_completed);
            } else {
                result = YTD.getAppContext().getString(R.string.audio_conv_completed);
            }

            AppLog.debug(owner.itemTitle + ": " + result, AppState.LOG_TAG);

            // The output file, id, job type and tag fields read from here on live on owner, so
            // they must still hold this job's values when the session ends.
            if (owner.checkOutput(this.sourceItem)) {
                Toast.makeText(YTD.getAppContext(), owner.itemTitle + ": " + result, Toast.LENGTH_SHORT).show();

                // write ID3 tags
                if (owner.isConversion) {
                    AppLog.debug("writing ID3 tags...", AppState.LOG_TAG);
                    new Id3TagTask(owner,
                            owner.outputFile, String.valueOf(owner.downloadId), owner.tagTitle, owner.tagArtist, owner.tagAlbum, owner.tagYear, owner.tagGenre)
                            .execute(new Void[0]);
                }

                // notify media scanner
                MediaUtils.scanMediaFiles(new String[]{owner.outputFile.getAbsolutePath()}, new String[]{"audio/*"});

                // update history
                if (deleteSource) {
                    new MetadataTask(owner).execute(new DownloadItem[]{this.sourceItem});
                }
                // The COMPLETED entry is keyed by downloadId, takes the video id from
                // AppState.currentItem and stores the output's current length.
                DownloadHistory.save(
                        String.valueOf(owner.downloadId), owner.jobType, AppState.currentItem.getVideoId(), this.sourceItem.getPosition(), "COMPLETED",
                        this.sourceItem.getFolder(), owner.outputFile.getName(), this.sourceItem.getTitle(), "", owner.outputFile.length(), false);

            } else {
                if(owner.isActive()) {
                    PopUpDialog.create().show(YTD.getAppContext().getString(R.string.long_press_warning_title), YTD.getAppContext().getString(R.string.audio_extr_warning_msg), 0, _MainActivity.mainActivity);
                }
                AppState.processing = false;
                DownloadHistory.removeEntry(String.valueOf(owner.downloadId));
            }
        } else if (rc == 9 || rc == 255) {
            AppLog.warn("FFmpeg process stopped by user", AppState.LOG_TAG);
        } else {
            owner.markFailed();
            // A FAILED entry keeps the same key and records a size of 0.
            DownloadHistory.save(String.valueOf(owner.downloadId), owner.jobType, AppState.currentItem.getVideoId(), this.sourceItem.getPosition(), "FAILED",
                    this.sourceItem.getFolder(), owner.outputFile.getName(), this.sourceItem.getTitle(), "", 0L, false);

            // The partial file is looked up by the output's name inside the source item's folder.
            File source = new File(this.sourceItem.getFolder(), owner.outputFile.getName());
            StorageFileUtils.deleteFile(source);
        }

        // Runs on every branch, the user-stop case included.
        owner.onFfmpegFinished();

        AppState.processing = false;
    }
}
