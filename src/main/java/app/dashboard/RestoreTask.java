/*
 * Restores the download history from a chosen JSON backup on an AsyncTask and prunes it against
 * the files on disk. The background step checks the extension, parses the backup, copies it over
 * the history file and counts the entries. It then removes those whose file is gone while
 * collecting sizes and making thumbnails, and saves the sizes. Its result is either an error code,
 * "e1" or "e2", or the imported and total counts, which the UI step shows as a toast before
 * clearing busy and refreshing the dashboard.
 */
package app.dashboard;

import android.os.AsyncTask;
import android.widget.Toast;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.logging.AppLog;
import app.storage.DownloadHistory;
import app.storage.MediaUtils;
import app.storage.StorageFileUtils;
import app.storage.Thumbnails;

class RestoreTask extends AsyncTask {

    final AppState owner;
    /**
     * Filled by removeMissingEntries with each entry id mapped to its file length, and saved once
     * all entries are seen. Missing files are stored with length 0, as File.length gives for a
     * path that does not exist.
     */
    final Map sizes = new HashMap();

    RestoreTask(AppState owner) {
        super();
        this.owner = owner;
    }

    private int removeMissingEntries() {
        String json = DownloadHistory.loadJson();

        String ytid, path, filename, type;
        File restoredFile;
        int removed = 0;

        try {
            JSONObject jsonObj = new JSONObject(json);

            // The iteration runs over the JSON parsed from the string loaded above, while entries
            // are removed through DownloadHistory by id.
            Iterator<String> ids = jsonObj.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                JSONObject entry = jsonObj.getJSONObject(id);

                ytid = entry.getString("ytid");
                path = entry.getString("path");
                filename = entry.getString("filename");
                type = entry.getString("type");

                restoredFile = new File(path, filename);
                sizes.put(id, restoredFile.length());

                if (restoredFile.exists()) {
                    // Only types not starting with AUDIO or MP3 get a video thumbnail, extracted
                    // from the existing file.
                    if (!type.startsWith("AUDIO") && !type.startsWith("MP3")) {
                        Thumbnails.extractVideoThumbnail(path, filename, ytid);
                    }
                } else {
                    removed++;
                    AppLog.warn("Removing (file not found): " + restoredFile.getName(), AppState.LOG_TAG);
                    DownloadHistory.removeEntry(id);
                }
            }
        } catch (JSONException e) {
            AppLog.error(AppState.LOG_TAG, "JSONException consolidating json file", e);
            // This method runs in doInBackground, so the toast goes through downloadHandler rather
            // than being shown directly. The history file is then deleted, and the count removed
            // so far is returned.
            AppState.downloadHandler.post(() -> Toast.makeText(YTD.getAppContext(), YTD.getAppContext().getString(R.string.invalid_data), Toast.LENGTH_SHORT).show());

            boolean delete = YTD.dashboardFile.delete();
            AppLog.verbose("delete ops result: " + delete, AppState.LOG_TAG);
        }
        return removed;
    }

    protected final String[] restoreBackup(File... params) {
        String[] restoreResult;

        int removed;
        int imported;
        int total;

        File backupFile = params[0];

        // A null file or any extension other than json gives "e2" without touching the history.
        if (backupFile != null && MediaUtils.getExtension(backupFile.getName()).equals("json")) {
            AppLog.verbose( "Restore: ext \".json\" found", AppState.LOG_TAG);

            try {
                // The backup is parsed before it is copied over the history file, so content that
                // is not valid JSON throws here, yields "e1" and leaves the history as it was.
                new JSONObject(new String(Files.readAllBytes(backupFile.toPath()), StandardCharsets.UTF_8));
                StorageFileUtils.copyFile(owner.backupDir.toString(), backupFile, YTD.dashboardFile);

                // check file
                String s_json = DownloadHistory.loadJson();
                // The copied file is loaded and parsed again, and a failure here also lands in the
                // catch and yields "e1".
                new JSONObject(s_json);

                // count items before removing not found entries
                total = AppState.countItems();

                // remove
                removed = removeMissingEntries();

                // update sizes
                DownloadHistory.saveSizes(sizes);

                // result
                imported = total - removed;
                String logMsg =
                        "----- RESTORE: -----\n" +
                        "imported: " + imported + "\n" +
                        "removed: " + removed + "\n" +
                        "--------------------\n" +
                        "total: " + total + "\n" +
                        "--------------------";

                AppLog.debug(logMsg, AppState.LOG_TAG);

                // For example, 10 entries with 3 files missing give imported 7 and total 10, shown
                // as 7/10.
                restoreResult = new String[]{String.valueOf(imported), String.valueOf(total)};

            } catch (Exception e) {
                AppLog.error(AppState.LOG_TAG, "Exception @ AsyncRestore: ", e);
                restoreResult = new String[]{"e1"};
            }
        } else {
            restoreResult = new String[]{"e2"};
        }

        return restoreResult;
    }

    protected final void showRestoreResult(String[] params) {
        if (owner.isActive()) {
            // Error codes are matched on the first element. Any other value is taken as the
            // imported count, with params[1] as the total.
            switch (params[0]) {
                case "e2":
                    Toast.makeText(YTD.getAppContext(), YTD.getAppContext().getString(R.string.invalid_data), Toast.LENGTH_SHORT).show();
                    break;
                case "e1":
                    Toast.makeText(YTD.getAppContext(), YTD.getAppContext().getString(R.string.menu_restore_result_failed), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(YTD.getAppContext(), YTD.getAppContext().getString(R.string.menu_restore_result_ok) + " (" + params[0] + "/" + params[1] + ")", Toast.LENGTH_SHORT).show();
                    break;
            }

            owner.setBusy(false);
            owner.refreshDashboard();
        }
    }

    // AsyncTask methods...

    @Override
    protected Object doInBackground(Object[] params) {
        return restoreBackup((File[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        showRestoreResult((String[]) result);
    }

    @Override
    protected final void onPreExecute() {
        if (owner.isActive()) {
            owner.setBusy(true);
        }
    }
}
