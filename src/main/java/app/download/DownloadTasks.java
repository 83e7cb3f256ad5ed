/*
 * Queues post-download FFmpeg and ogg jobs and shows per-download error messages at most once. It
 * also holds the listener state that DownloadEventHandler reads through static imports. Each
 * enqueue method saves a QUEUED history entry, hands a task to YTD.taskQueue, then broadcasts the
 * dashboard refresh. createDownloadListener must run first, since it is the only place that sets
 * dashboardCallback, queueDownloads, retryOnInvalidLink and listener.
 */
package app.download;

import android.content.Intent;
import android.widget.Toast;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;
import caldalio.youtube.downloader._MainActivity;

import app.dashboard.DownloadItem;
import app.manager.DownloadTarget;
import app.storage.DownloadHistory;
import app.storage.MediaUtils;
import app.storage.PopUpDialog;

import download.ffmpeg.AudioExtractTask;
import download.ffmpeg.FFmpegMuxTask;
import download.ffmpeg.MediaFileTask;

import java.io.File;

public class DownloadTasks {

    static final String TAG = "b";

    /**
     * These static fields are overwritten on each createDownloadListener call, so one set serves
     * every handler.
     */
    static DownloadItem dashboardCallback;
    static boolean queueDownloads;
    static boolean retryOnInvalidLink;
    /**
     * Suffix of the per-id flag shared by every network error dialog.
     */
    public static String networkFailureKey = "network_failure_E";
    static DownloadTarget listener;

    /**
     * With utype "conv", the output name comes from MediaUtils.getEncodingOptions as
     * aoBasename_output_bitrate.mp3, e.g. "song", "A" and "B" give "song_A_B.mp3". Any other utype
     * joins aoBasename directly to extension and leaves output null.
     */
    public static void enqueueAudioTask(long id, String fileName, String directory, String extension, String videoId, int listIndex, String aoBasename, String utype, boolean restart, boolean useFFmpeg) {
        String[] encodingOps;
        String cropBitrate = null;
        String output;
        String encodedFileName;
        String aoType;

        if (utype.equals("conv")) {
            encodingOps = MediaUtils.getEncodingOptions(useFFmpeg);
            output = encodingOps[0];
            cropBitrate = encodingOps[1];
            encodedFileName = aoBasename + "_" + output + "_" + cropBitrate + ".mp3";
        } else {
            encodedFileName = aoBasename + extension;
            output = null;
        }
        // The history type follows the bitrate, not utype: a "conv" call that gets a null bitrate
        // back is still recorded as AUDIO-EXTR.
        if (cropBitrate == null) {
            aoType = "AUDIO-EXTR";
        } else {
            aoType = "AUDIO-MP3";
        }

        File destination = new File(directory, encodedFileName);
        File source = new File(directory, fileName);

        long enqueueingId;
        // A restart reuses the download's id for both the history entry and the job. Otherwise the
        // job gets a fresh id from the current time in milliseconds, and the original id still
        // goes to the task as a string.
        if (restart) {
            enqueueingId = id;
        } else {
            enqueueingId = System.currentTimeMillis();
        }
        DownloadHistory.save(
                String.valueOf(enqueueingId),
                aoType,
                videoId,
                listIndex,
                "QUEUED",
                directory,
                encodedFileName,
                MediaUtils.getNameWithoutExtension(encodedFileName),
                "",
                0,
                false
        );
        YTD.taskQueue.enqueue(new AudioExtractTask(
                        enqueueingId,
                        source,
                        destination,
                        output,
                        cropBitrate,
                        String.valueOf(id),
                        videoId,
                        listIndex,
                        restart
                )
        );

        YTD.getAppContext().sendBroadcast(new Intent()
                .setAction("example.youtube.downloader.ACTION_REFRESH_DASHBOARD"));
    }

    /**
     * Records the mux under the download's own id, with type VIDEO-MUX and aoOutFilename as the
     * file name.
     */
    public static void enqueueMux(String videoPath, String audioPath, String directory, String aoOutFilename, String extension, long id, String videoId, int listIndex) {
        DownloadHistory.save(
                String.valueOf(id),
                "VIDEO-MUX",
                videoId,
                listIndex,
                "QUEUED",
                directory,
                aoOutFilename,
                MediaUtils.getNameWithoutExtension(aoOutFilename),
                extension,
                0,
                false
        );
        YTD.taskQueue.enqueue(new FFmpegMuxTask(videoPath, audioPath, directory, aoOutFilename, extension, id, videoId, listIndex));
        YTD.getAppContext().sendBroadcast(new Intent()
                .setAction("example.youtube.downloader.ACTION_REFRESH_DASHBOARD"));
    }

    /**
     * The ogg target appends ".ogg" to the full opus path, e.g. /dir/a.opus becomes
     * /dir/a.opus.ogg. History records it as AUDIO-ONLY under the download's id.
     */
    static void enqueueOggWrap(long id, String opusPath, String directory, String videoId, int listIndex, String aoBasename) {
        File target = new File(opusPath.concat(".ogg"));
        DownloadHistory.save(
                String.valueOf(id),
                "AUDIO-ONLY",
                videoId,
                listIndex,
                "QUEUED",
                directory,
                aoBasename,
                MediaUtils.getNameWithoutExtension(aoBasename),
                "",
                0,
                false
        );
        YTD.taskQueue.enqueue(new MediaFileTask(opusPath, target, directory, id, videoId, listIndex));
        YTD.getAppContext().sendBroadcast(new Intent()
                .setAction("example.youtube.downloader.ACTION_REFRESH_DASHBOARD"));
    }

    /**
     * Stores the callback and both flags in the static fields, then keeps the new handler in
     * listener, which onFinish passes to the audio chunks it builds.
     */
    public static DownloadTarget createDownloadListener(
            DownloadItem callback,
            boolean retryOnInvalidLink,
            boolean queueDownloads
    ) {
        dashboardCallback = callback;
        DownloadTasks.queueDownloads = queueDownloads;
        DownloadTasks.retryOnInvalidLink = retryOnInvalidLink;

        return listener = new DownloadEventHandler();
    }

    /**
     * Shows an error dialog on the main activity unless the flag "<id><errKey>" is already true,
     * e.g. id 42 with network_failure_E reads "42network_failure_E". When msgRes2 is given, it
     * becomes a second line. The flag is set even if showing fails, so that dialog is never
     * retried.
     */
    static void showErrorDialogOnce(long id, String errKey, Integer msgRes, Integer msgRes2) {
        if (!YTD.settings.getBoolean(id + errKey, false)) {
            try {
                if (msgRes2 == null) {
                    PopUpDialog
                            .create()
                            .show(
                                    YTD.getAppContext().getString(R.string.error),
                                    YTD.getAppContext().getString(msgRes),
                                    1,
                                    _MainActivity.mainActivity
                            );
                } else {
                    PopUpDialog
                            .create()
                            .show(
                                    YTD.getAppContext().getString(R.string.error),
                                    YTD.getAppContext().getString(msgRes) + "\n" +
                                            YTD.getAppContext().getString(msgRes2),
                                    1,
                                    _MainActivity.mainActivity
                            );
                }
            } catch (Exception ee) {
                // no-op
            }
        }
        YTD.settings.edit().putBoolean(id + errKey, true).apply();
    }

    /**
     * Same once-per-id rule as showErrorDialogOnce, shown as a long toast.
     */
    static void showToastOnce(long id, String errKey, Integer msgRes) {
        if (!YTD.settings.getBoolean(id + errKey, false)) {
            try {
                Toast.makeText(YTD.getAppContext(),
                        YTD.getAppContext().getString(msgRes),
                        Toast.LENGTH_LONG).show();
            } catch (Exception ee) {
                // no-op
            }
        }
        YTD.settings.edit().putBoolean(id + errKey, true).apply();
    }
}
