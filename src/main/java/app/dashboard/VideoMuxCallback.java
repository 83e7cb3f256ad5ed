/*
 * Finishes a video mux job when its FFmpeg session completes. A return code of 0 announces, scans
 * and records the muxed file as COMPLETED. Any other code marks the job failed, records FAILED and
 * deletes the output, and unlike the audio callback no code is treated as a user stop. Both paths
 * then call owner.onFfmpegFinished and clear AppState.processing.
 */
package app.dashboard;

import android.os.Looper;
import android.widget.Toast;

import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;

import java.io.File;

import app.logging.AppLog;
import app.storage.DownloadHistory;
import app.storage.MediaUtils;
import app.storage.ProcessMonitor;
import app.storage.StorageFileUtils;

class VideoMuxCallback implements FFmpegSessionCompleteCallback {

    final AppState owner;

    VideoMuxCallback(AppState owner) {
        this.owner = owner;
    }

    @Override
    public void apply(FFmpegSession session) {
        // Toast needs a Looper on this callback thread; a pool thread that ran an earlier job has
        // one already.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        int rc = session.getReturnCode().getValue();
        AppLog.info("FFmpeg process exit value: " + rc, AppState.LOG_TAG);

        if (rc == 0) {
            ProcessMonitor.reset();

            Toast.makeText(YTD.getAppContext(), owner.muxTitle + ": MUX " + YTD.getAppContext().getString(R.string.json_status_completed), Toast.LENGTH_SHORT).show();
            MediaUtils.scanMediaFiles(new String[]{owner.muxOutput.getAbsolutePath()}, new String[]{"video/*"});

            // With dualMux set, a MetadataTask runs for both the current item and
            // owner.secondaryItem.
            if (owner.dualMux) {
                new MetadataTask(owner).execute(new DownloadItem[]{AppState.currentItem});
                new MetadataTask(owner).execute(new DownloadItem[]{owner.secondaryItem});
            }

            // The entry uses downloadId as both key and video id, type VIDEO-MUX, muxTitle as file
            // name with its extension-less form as title, and muxFormat in the extra field.
            DownloadHistory.save(
                    String.valueOf(owner.downloadId), "VIDEO-MUX", String.valueOf(owner.downloadId),
                    AppState.currentItem.getPosition(), "COMPLETED", AppState.currentItem.getFolder(),
                    owner.muxTitle, MediaUtils.getNameWithoutExtension(owner.muxTitle), owner.muxFormat, owner.muxOutput.length(),
                    false);

        } else {
            owner.markFailed();
            DownloadHistory.save(
                    String.valueOf(owner.downloadId), "VIDEO-MUX", String.valueOf(owner.downloadId),
                    AppState.currentItem.getPosition(), "FAILED", AppState.currentItem.getFolder(),
                    owner.muxTitle, MediaUtils.getNameWithoutExtension(owner.muxTitle), owner.muxFormat, 0L,
                    false);

            // The output is found by muxTitle inside the current item's folder.
            File source = new File(AppState.currentItem.getFolder(), owner.muxTitle);
            StorageFileUtils.deleteFile(source);
        }

        owner.onFfmpegFinished();

        AppState.processing = false;
    }
}
