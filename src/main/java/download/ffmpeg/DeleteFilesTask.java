package download.ffmpeg;

import android.os.AsyncTask;

import app.logging.AppLog;

import java.io.File;

class DeleteFilesTask extends AsyncTask<String, Boolean, Boolean> {

    @Override
    protected Boolean doInBackground(String... filePathsToDelete) {
        return deleteFiles(filePathsToDelete);
    }

    protected Boolean deleteFiles(String... filePathsToDelete) {

        // Stops at the first failed delete, so later paths are not tried. An empty array returns
        // true.
        for (String filePathToDelete : filePathsToDelete) {
            File fileToDelete = new File(filePathToDelete);

            // delete() also returns false for a file that does not exist, which counts as a
            // failure.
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

    protected void onDeleteResult(Boolean success) {
        if (success) {
            // The message shows FFmpegMuxTask's static paths, not the arguments passed to execute.
            AppLog.debug("files deleted:\n  "
                    + FFmpegMuxTask.inputVideoPath
                    + "\n  "
                    + FFmpegMuxTask.inputAudioPath, FFmpegMuxTask.logTag);
        } else {
            AppLog.warn("files:\n  "
                    + FFmpegMuxTask.inputVideoPath
                    + "\n  "
                    + FFmpegMuxTask.inputAudioPath
                    + "\nNOT deleted", FFmpegMuxTask.logTag);
        }
    }
}
