/*
 * Clears the whole dashboard in the background. It walks every entry of the JSON that
 * DownloadHistory.loadJson returns and deletes each entry's file, then deletes the dashboard file
 * itself. Back on the UI thread it resets and rereads DashboardData, broadcasts
 * AppState.ACTION_REFRESH and shows the deleted count in a toast.
 */
package app.dashboard;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;

import java.io.File;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.logging.AppLog;
import app.storage.DownloadHistory;
import app.storage.MediaUtils;
import app.storage.StorageFileUtils;

/**
 * Deletes the file of every dashboard entry, then the dashboard file itself.
 */
class ClearDashboardTask extends AsyncTask<Void, Void, Integer> {

    /** Returns how many files were deleted. */
    @Override
    protected Integer doInBackground(Void... params) {
        int deleted = 0;
        try {
            // A malformed history throws out of the loop at the first bad entry. Files already
            // deleted still count.
            JSONObject json = new JSONObject(DownloadHistory.loadJson());
            Iterator<String> ids = json.keys();
            while (ids.hasNext()) {
                JSONObject entry = json.getJSONObject(ids.next());
                File file = new File(entry.getString("path"), entry.getString("filename"));
                // Only a file that exists and is actually deleted is reported through
                // MediaUtils.notifyFileDeleted and counted.
                if (file.exists() && StorageFileUtils.deleteFile(file)) {
                    MediaUtils.notifyFileDeleted(file);
                    deleted++;
                }
            }
        } catch (JSONException e) {
            AppLog.error(DashboardData.TAG, "JSONException reading the entries to delete", e);
        }
        // Runs even after a JSONException, so an unreadable dashboard file is removed too.
        if (!YTD.dashboardFile.delete()) {
            AppLog.warn("dashboard file not deleted", DashboardData.TAG);
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Integer deleted) {
        // clearAll empties the text and the on-screen list first. reload then reads the dashboard
        // file again after its deletion, so the dashboard shows whatever loadJson yields now.
        DashboardData.clearAll();
        DashboardData.reload();
        YTD.getAppContext().sendBroadcast(new Intent(AppState.ACTION_REFRESH));
        Toast.makeText(YTD.getAppContext(), YTD.getAppContext().getString(R.string.dashboard_files_deleted, deleted),
                Toast.LENGTH_SHORT).show();
    }
}
