/*
 * Background task given DownloadItem sources. For each one it deletes the file at folder plus file
 * name and removes the id from DownloadHistory. It then broadcasts AppState.ACTION_REFRESH on the
 * UI thread.
 */
package app.dashboard;

import android.content.Intent;
import android.os.AsyncTask;

import caldalio.youtube.downloader.YTD;

import java.io.File;

import app.logging.AppLog;
import app.storage.DownloadHistory;
import app.storage.MediaUtils;
import app.storage.StorageFileUtils;

/**
 * After a conversion or mux that asked to replace its sources: deletes the given items' files and
 * their dashboard entries.
 */
class MetadataTask extends AsyncTask<DownloadItem, Void, Void> {
    final AppState owner;

    MetadataTask(AppState owner) {
        this.owner = owner;
    }

    @Override
    protected Void doInBackground(DownloadItem... sources) {
        for (DownloadItem item : sources) {
            File file = new File(item.getFolder(), item.getFileName());
            // There is no exists check, so a file that is already gone fails deletion and is only
            // logged.
            if (StorageFileUtils.deleteFile(file)) {
                MediaUtils.notifyFileDeleted(file);
            } else {
                AppLog.warn(file.getName() + " NOT deleted", AppState.LOG_TAG);
            }
            // The entry is removed even when its file could not be deleted.
            DownloadHistory.removeEntry(item.getId());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        YTD.getAppContext().sendBroadcast(new Intent(AppState.ACTION_REFRESH));
    }
}
