/*
 * Deletes the two input files of a finished mux on a background thread, then logs the outcome on
 * the main thread using the mux task's input paths.
 */
package download.ffmpeg;

import android.os.AsyncTask;

import app.logging.AppLog;

import java.io.File;

class DeleteFilesTask extends AsyncTask<String, Boolean, Boolean> {
    final FFmpegMuxTask task;

    DeleteFilesTask(FFmpegMuxTask task) {
        this.task = task;
    }

    @Override
    protected Boolean doInBackground(String... filePathsToDelete) {
        return deleteFiles(filePathsToDelete);
    }

    protected Boolean deleteFiles(String... filePathsToDelete) {

        // Stops at the first delete that fails and returns false. Files before it stay deleted and
        // files after it are not tried. An empty argument list returns true.
        for (String filePathToDelete : filePathsToDelete) {
            File fileToDelete = new File(filePathToDelete);

            if (!fileToDelete.delete()) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onDeleteResult(result);
    }

    /**
     * Called on the main thread through onPostExecute; it only logs and changes no history or
     * dashboard state.
     */
    protected void onDeleteResult(Boolean success) {
        if (success) {
            // The message shows the task's input paths, the ones passed to execute.
            AppLog.debug("files deleted:\n  "
                    + task.inputVideoPath
                    + "\n  "
                    + task.inputAudioPath, FFmpegMuxTask.logTag);
        } else {
            AppLog.warn("files:\n  "
                    + task.inputVideoPath
                    + "\n  "
                    + task.inputAudioPath
                    + "\nNOT deleted", FFmpegMuxTask.logTag);
        }
    }
}
