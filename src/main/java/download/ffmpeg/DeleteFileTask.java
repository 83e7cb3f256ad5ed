/*
 * Deletes the source file of a finished AudioExtractTask on a background thread, then updates
 * history and the dashboard on the main thread. onPreExecute shows the dashboard progress bar, and
 * onDeleteResult hides it again whether the deletion worked or not. Only the first file passed to
 * execute is used.
 */
package download.ffmpeg;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;

import app.storage.DownloadHistory;
import app.storage.MediaUtils;
import app.dashboard.AppState;
import app.logging.AppLog;

import caldalio.youtube.downloader.YTD;

import java.io.File;

@SuppressLint("StaticFieldLeak")
class DeleteFileTask extends AsyncTask<File, Boolean, Boolean> {
    final AudioExtractTask task;

    DeleteFileTask(AudioExtractTask task) {
        this.task = task;
    }

    @Override
    protected Boolean doInBackground(File... fileToDelete) {
        return deleteFiles(fileToDelete);
    }

    protected Boolean deleteFiles(File... filesToDelete) {
        // Only the first argument is checked. A file that does not exist counts as a failure, and
        // the media notification is sent only after an actual delete.
        if (filesToDelete[0].exists() && filesToDelete[0].delete()) {
            MediaUtils.notifyFileDeleted(filesToDelete[0]);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onDeleteResult(result);
    }

    protected void onDeleteResult(Boolean success) {
        if (success) {
            // When deleteSource is false, the deletion came from the automatic-removal setting. In
            // that case the history entry keyed by fileBaseName is removed.
            if (!task.deleteSource) {
                DownloadHistory.removeEntry(task.fileBaseName);
            }

            if (AppState.dashboard.isActive()) {
                YTD.getAppContext().sendBroadcast(new Intent("example.youtube.downloader.ACTION_REFRESH_DASHBOARD"));
            }
        } else {
            AppLog.warn(task.sourceFile.getName() + " NOT deleted", AudioExtractTask.logTag);
        }

        // Runs after both outcomes, so the bar shown in onPreExecute is hidden even on failure, as
        // long as the dashboard is still active.
        if (AppState.dashboard.isActive()) {
            YTD.getAppContext().sendBroadcast(new Intent("example.youtube.downloader.ACTION_SET_DASHBOARD_PROGRESS_BAR")
                    .putExtra("example.youtube.downloader.EXTRA_PROGRESS_BAR_VISIBLE", false));
        }
    }

    @Override
    protected void onPreExecute() {
        if (AppState.dashboard.isActive()) {
            YTD.getAppContext().sendBroadcast(new Intent("example.youtube.downloader.ACTION_SET_DASHBOARD_PROGRESS_BAR")
                    .putExtra("example.youtube.downloader.EXTRA_PROGRESS_BAR_VISIBLE", true));
        }
    }
}
