/*
 * Posts the download notifications on two channels that manager() creates on first use. update and
 * finish count the downloads in DownloadRegistry that have at least one running chunk. update
 * shows that count in the ongoing notification. finish either refreshes it or, when none is left,
 * swaps it for the auto-cancelling completed notification under a separate id. resetDefaults
 * rebuilds both channels with the manager it is given.
 */
package app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;

import app.logging.AppLog;
import app.manager.DownloadChunk;
import app.manager.DownloadRegistry;

/**
 * The download notifications: an ongoing one counting the running downloads and a "completed" one
 * when none is left.
 */
public class NotificationHelper {
    static final String logTag = NotificationHelper.class.getSimpleName();

    static final String CHANNEL_PROGRESS = "downloads_progress";
    static final String CHANNEL_DONE = "downloads_done";
    static final int ONGOING_ID = 1;
    static final int DONE_ID = 2;

    private static NotificationManager manager() {
        NotificationManager nm = (NotificationManager) YTD.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the progress channel is checked, but createChannels makes both, so the two always
        // exist together.
        if (nm.getNotificationChannel(CHANNEL_PROGRESS) == null) {
            createChannels(nm);
        }
        return nm;
    }

    private static void createChannels(NotificationManager nm) {
        Context ctx = YTD.getAppContext();
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_PROGRESS,
                ctx.getString(R.string.storage_channel_progress), NotificationManager.IMPORTANCE_LOW));
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_DONE,
                ctx.getString(R.string.storage_channel_done), NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * Downloads with a chunk still transferring.
     */
    private static int runningDownloads() {
        int n = 0;
        for (DownloadChunk[] chunks : DownloadRegistry.chunkMap.values()) {
            // Null slots are skipped, and the break counts a download once however many of its
            // chunks run.
            for (DownloadChunk c : chunks) {
                if (c != null && c.isRunning()) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    /**
     * Shows or refreshes the ongoing "downloading N" notification.
     */
    public static void update() {
        // The count is at least 1, so a download whose chunks are still queued reads as 1 rather
        // than 0.
        int n = Math.max(runningDownloads(), 1);
        Context ctx = YTD.getAppContext();
        manager().notify(ONGOING_ID, new NotificationCompat.Builder(ctx, CHANNEL_PROGRESS)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(ctx.getString(R.string.app_name_long))
                .setContentText(ctx.getString(R.string.storage_notif_downloading, n))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build());
    }

    /**
     * A download ended: the ongoing notification counts the others, or gives way to "completed"
     * when none is left.
     */
    public static void finish() {
        if (runningDownloads() > 0) {
            update();
            return;
        }
        Context ctx = YTD.getAppContext();
        NotificationManager nm = manager();
        // The ongoing notification is cancelled first, so only the completed one remains.
        nm.cancel(ONGOING_ID);
        nm.notify(DONE_ID, new NotificationCompat.Builder(ctx, CHANNEL_DONE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(ctx.getString(R.string.app_name_long))
                .setContentText(ctx.getString(R.string.storage_notif_completed))
                .setAutoCancel(true)
                .build());
    }

    public static void clearAll() {
        manager().cancelAll();
    }

    /**
     * Deletes and recreates the channels, so their settings go back to the defaults.
     */
    public static void resetDefaults(NotificationManager nm) {
        // Posted notifications are cancelled before their channels are deleted. The channels are
        // then recreated at once instead of waiting for manager()'s check.
        nm.cancelAll();
        nm.deleteNotificationChannel(CHANNEL_PROGRESS);
        nm.deleteNotificationChannel(CHANNEL_DONE);
        createChannels(nm);
        AppLog.debug("notification channels reset", logTag);
    }
}
