/*
 * Copies the dashboard JSON file into a chosen backup folder on a worker thread and reports
 * success or failure with a toast. The thread gets its own Looper so the toast can be shown off
 * the main thread. The thread stays alive a few seconds for the toast, then ends.
 */
package app.dashboard;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;

import java.io.File;

import app.logging.AppLog;
import app.storage.StorageFileUtils;

class BackupTask implements Runnable
{
    final AppState appState;
    final File backupDir;
    final String backupName;

    BackupTask(AppState appState, File backupDir, String backupName)
    {
        this.appState = appState;
        this.backupDir = backupDir;
        this.backupName = backupName;
    }

    @Override
    public void run()
    {
        // a Looper is needed on this thread to show the toasts
        Looper.prepare();

        // The backup name gets a ".json" suffix, so a name of "daily" gives "daily.json" inside
        // backupDir.
        File dest = new File(backupDir, backupName + ".json");
        File source = YTD.dashboardFile;
        // The boolean result of the copy alone chooses which toast and log line follow.
        if (StorageFileUtils.copyFile(null, source, dest))
        {
            Toast.makeText(YTD.getAppContext(),
                YTD.getAppContext().getString(R.string.menu_backup_result_ok),
                Toast.LENGTH_SHORT).show();
            AppLog.debug("Dashboard backup result ok", AppState.LOG_TAG);
        }
        else
        {
            AppLog.warn("Dashboard backup failed", AppState.LOG_TAG);
            Toast.makeText(YTD.getAppContext(),
                YTD.getAppContext().getString(R.string.menu_backup_result_failed),
                Toast.LENGTH_SHORT).show();
        }
        // Looper.loop() serves the toasts until the looper quits, once they are over; then the
        // thread ends.
        new Handler(Looper.myLooper()).postDelayed(Looper.myLooper()::quitSafely, 4000);
        Looper.loop();
    }
}
