/*
 * Handles the confirm button of the clear-dashboard dialog, driven by a force checkbox and a
 * delete-files checkbox. The dashboard JSON text is scanned once, at construction, for in-progress
 * and paused entries. On click, force mode first cancels every registered download chunk and any
 * FFmpegKit session. After that, either only part of the dashboard is cleared through MediaUtils,
 * or the dashboard file is deleted, or a background task also deletes the media files.
 */
package app.dashboard;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Toast;

import app.manager.DownloadChunk;
import app.manager.DownloadRegistry;
import app.notification.NotificationHelper;
import app.logging.AppLog;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;

import app.storage.MediaUtils;

class ClearDashboardDialogListener implements DialogInterface.OnClickListener {
    final Activity activity;
    final CheckBox forceCheckBox;
    final CheckBox deleteFilesCheckBox;
    boolean inProgressFlag;
    boolean pausedFlag;

    ClearDashboardDialogListener(CheckBox forceCheckBox, CheckBox deleteFilesCheckBox, Activity activity) {
        this.forceCheckBox = forceCheckBox;
        this.deleteFilesCheckBox = deleteFilesCheckBox;
        this.activity = activity;
        // These flags are a snapshot taken when the dialog is built and are never updated, so a
        // download that starts or pauses later is not seen by onClick.
        this.inProgressFlag = DashboardData.content.contains("\"status\": \"IN_PROGRESS\"");
        this.pausedFlag = DashboardData.content.contains("PAUSED");

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean forceClear = forceCheckBox.isChecked();

        if (forceClear) {
            // BRUTE FORCE
            AppLog.debug("applying brute force...", DashboardData.TAG);
            // Cancels chunks before the map is cleared and notifications are removed. When no
            // chunk is registered, this whole block is skipped, so notifications are left alone.
            if (DownloadRegistry.chunkMap.size() > 0) {
                for (DownloadChunk[] arrays : DownloadRegistry.chunkMap.values()) {
                    if (arrays != null) {
                        for (DownloadChunk c : arrays) {
                            if (c != null) {
                                c.cancel(false);
                            }
                        }
                    }
                }
                DownloadRegistry.chunkMap.clear();
                NotificationHelper.clearAll();
            }


            try {
                com.arthenica.ffmpegkit.FFmpegKit.cancel();
            } catch (Exception e) {
                AppLog.error(DashboardData.TAG, "Exception destroying FFmpegController process: ", e);
            }
            // BRUTE FORCE
        }

        // Without force, an active or paused download makes the clear partial: the file is kept
        // and MediaUtils receives the two flags. Example: one paused entry with force unchecked
        // calls clearDashboardState(false, false, true).
        if ((inProgressFlag || pausedFlag) && !forceClear) {
            MediaUtils.clearDashboardState(false, inProgressFlag, pausedFlag);
        } else {
            boolean clearContent = deleteFilesCheckBox.isChecked();
            if (!clearContent) {
                // Deletes only the dashboard file and leaves the media in place. On success the
                // in-memory data is reset and reloaded, and a refresh broadcast tells the
                // dashboard to redraw.
                boolean success = YTD.dashboardFile.delete();

                if (!success) {
                    Toast.makeText(activity, YTD.getAppContext().getString(R.string.clear_dashboard_failed), Toast.LENGTH_SHORT).show();
                    AppLog.warn("clear_dashboard_failed", DashboardData.TAG);
                } else {
                    DashboardData.clearAll();
                    DashboardData.reload();
                    YTD.getAppContext().sendBroadcast(new Intent("example.youtube.downloader.ACTION_REFRESH_DASHBOARD"));
                }
            } else {
                try {
                    // Deleting the media as well is left to ClearDashboardTask. An exception while
                    // starting it shows the same failure toast as a failed file delete.
                    new ClearDashboardTask().execute();
                } catch (Exception e) {
                    Toast.makeText(activity, YTD.getAppContext().getString(R.string.clear_dashboard_failed), Toast.LENGTH_SHORT).show();
                    AppLog.warn("clear_dashboard_failed", DashboardData.TAG);
                }
            }
        }
    }
}
