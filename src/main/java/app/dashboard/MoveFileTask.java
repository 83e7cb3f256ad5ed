/*
 * Moves a file by copying it and then deleting the original, on an AsyncTask. onPreExecute marks
 * owner busy and announces the move, and doInBackground copies params[0] to params[1] and deletes
 * the source. onPostExecute reports the result, updates the history and media index on success,
 * refreshes the dashboard and clears busy. All messages and the history entry are built from
 * AppState.currentItem, which has to stay the moved item until the task ends.
 */
package app.dashboard;

import android.os.AsyncTask;
import android.widget.Toast;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;

import java.io.File;

import app.logging.AppLog;
import app.storage.DownloadHistory;
import app.storage.MediaUtils;
import app.storage.StorageFileUtils;

class MoveFileTask extends AsyncTask {

    final AppState owner;

    /**
     * Both flags are written on the background thread and read in onPostExecute, and deleted stays
     * false when the copy fails.
     */
    private boolean moved;
    private boolean deleted;
    File target;

    MoveFileTask(AppState owner) {
        super();
        this.owner = owner;
    }

    protected Integer moveFile(File... params) {
        target = params[1];
        try {
            // An exception from the copy counts the same as a false return.
            moved = StorageFileUtils.copyFile(null, params[0], target);
        }
        catch (Exception e) {
            moved = false;
        }
        if (moved) {
            deleted = owner.deleteOriginal(AppState.currentItem, params[0], false);
        }
        // Returns 0 only when both steps succeeded. 1 covers a failed copy and a copy whose
        // original could not be deleted alike.
        if(moved && deleted) return 0;

        return 1;
    }

    protected void showMoveResult(Integer moveResult) {
        // Nothing is shown, saved or reset while owner is no longer active, the busy flag
        // included.
        if(owner.isActive()) {
            switch (moveResult) {
                case 0:
                    Toast.makeText(YTD.getAppContext(), AppState.currentItem.getFileName() + ": " + YTD.getAppContext().getString(R.string.move_ok), Toast.LENGTH_SHORT).show();
                    AppLog.info(AppState.currentItem.getFileName() + " --> END move: OK", AppState.LOG_TAG);
                    MediaUtils.scanMediaFiles(new String[]{target.getAbsolutePath()}, new String[]{MediaUtils.getMimeTypeFor(AppState.currentItem.getType())});

                    // The history entry keeps the item's id and other fields and only points its
                    // folder and name at the target.
                    DownloadHistory.save(AppState.currentItem.getId(), AppState.currentItem.getType(), AppState.currentItem.getVideoId(), AppState.currentItem.getPosition(), AppState.currentItem.getStatus(),
                            target.getParent(), target.getName(), AppState.currentItem.getTitle(), AppState.currentItem.getExtra(), AppState.currentItem.getTotalBytes(), false);
                    break;
                case 1:
                    Toast.makeText(YTD.getAppContext(), AppState.currentItem.getFileName() + ": " + YTD.getAppContext().getString(R.string.move_error), Toast.LENGTH_SHORT).show();
                    AppLog.warn(AppState.currentItem.getFileName() + " --> END move: FAILED", AppState.LOG_TAG);
                    break;
            }

            owner.refreshDashboard();

            if (moved && !deleted) {
                AppLog.warn(AppState.currentItem.getFileName() + " --> Copy OK (but not Deletion: original file still in place)", AppState.LOG_TAG);
            }

            owner.setBusy(false);
        }
    }

    // AsyncTask methods...

    @Override
    protected Object doInBackground(Object[] params) {
        return moveFile((File[]) params);
    }
    @Override
    protected void onPostExecute(Object result) {
        showMoveResult((Integer) result);
    }
    @Override
    protected void onPreExecute() {
        if(owner.isActive()) {
            owner.setBusy(true);

            AppLog.debug(AppState.currentItem.getFileName() + " ---> BEGIN move", AppState.LOG_TAG);
            Toast.makeText(YTD.getAppContext(), AppState.currentItem.getFileName() + ": " + YTD.getAppContext().getString(R.string.move_progress), Toast.LENGTH_SHORT).show();
        }
    }
}
