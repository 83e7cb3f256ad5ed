/*
 * Deletes one file on a background thread and logs the outcome, naming it by the MediaFileTask's
 * fileName.
 */
package download.ffmpeg;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import app.logging.AppLog;

import java.io.File;

@SuppressLint("StaticFieldLeak")
class DeleteSingleFileTask extends AsyncTask<String, Boolean, Boolean> {
    final MediaFileTask task;

    DeleteSingleFileTask(MediaFileTask task) {
        this.task = task;
    }

    @Override
    protected Boolean doInBackground(String... filePathToDelete) {
        return deleteFile(filePathToDelete);
    }

    protected Boolean deleteFile(String... filePathToDelete) {
        // Only the first path is used and any others are ignored. The result is false when the
        // file does not exist or cannot be deleted.
        File fileToDelete = new File(filePathToDelete[0]);
        return fileToDelete.delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onDeleteResult(result);
    }

    protected void onDeleteResult(Boolean success) {
        if (success) {
            AppLog.debug(task.fileName + " deleted", MediaFileTask.logTag);
        } else {
            AppLog.warn(task.fileName + "\nNOT deleted", MediaFileTask.logTag);
        }
    }
}
