/*
 * Deletes a download entry when its dialog is confirmed. It removes the entry from the download
 * history and from the dashboard state, deletes the file only if it is empty, refreshes the
 * dashboard, drops the stored link preference, and takes a queued download out of the queue.
 */
package app.dashboard;

import android.content.DialogInterface;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;

import java.io.File;

import app.logging.AppLog;
import app.storage.DownloadHistory;
import app.storage.StorageFileUtils;

class DeleteDownloadListener implements DialogInterface.OnClickListener
{
    final AppState appState;
    final DownloadItem download;

    DeleteDownloadListener(AppState appState, DownloadItem download)
    {
        this.appState = appState;
        this.download = download;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        DownloadHistory.removeEntry(download.getId());
        appState.removeItem(download.getId());
        File file = new File(download.getFolder(), download.getFileName());
        // A file with content stays on disk; File.length() is also 0 for a file that does not
        // exist, so deleteFile may be called on a missing file.
        if (file.length() == 0)
        {
            AppLog.debug(
                download.getFileName() + " length is 0; trying to delete file",
                AppState.LOG_TAG);
            StorageFileUtils.deleteFile(file);
        }
        appState.refreshDashboard();
        YTD.downloadPrefs.edit().remove(
            download.getId() + "_link").apply();
        if (download.getStatus().equals(YTD.getAppContext().getString(R.string.json_status_queued)))
        {
            // The id must parse as a long here, or parseLong throws NumberFormatException.
            AppState.removeFromQueue(Long.parseLong(download.getId()), false);
        }
    }
}
