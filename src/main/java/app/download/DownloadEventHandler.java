/*
 * Receives the lifecycle callbacks of chunked downloads and turns each one into a saved history
 * status plus a dashboard refresh broadcast. onDequeue records IN_PROGRESS and onPreDownload
 * records QUEUED. onFinish joins the chunk files once all of them exist, records COMPLETED, clears
 * the per-download preferences and starts any follow-up step the download type calls for. onError
 * maps the throwable to PAUSED, FAILED or EXPIRED and shows each kind of message once per download
 * id. The handler has no fields; it reads the static state set by
 * DownloadTasks.createDownloadListener, so that method must run before the callbacks rely on
 * listener, dashboardCallback or the two flags.
 */
package app.download;

import android.accounts.NetworkErrorException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;

import app.dashboard.AppState;
import app.errors.DownloadAbortedException;
import app.errors.InvalidLinkException;
import app.errors.NoFreeSpaceException;
import app.formats.FormatsFragment;
import app.logging.AppLog;
import app.manager.DownloadChunk;
import app.manager.DownloadPoolConfig;
import app.manager.DownloadRegistry;
import app.manager.DownloadTarget;
import app.notification.NotificationHelper;
import app.storage.DownloadHistory;
import app.storage.MediaUtils;
import app.storage.ProcessMonitor;
import app.storage.StreamCopier;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import static app.download.DownloadTasks.TAG;
import static app.download.DownloadTasks.dashboardCallback;
import static app.download.DownloadTasks.listener;
import static app.download.DownloadTasks.networkFailureKey;
import static app.download.DownloadTasks.queueDownloads;
import static app.download.DownloadTasks.showErrorDialogOnce;
import static app.download.DownloadTasks.showToastOnce;

/**
 * Package-private; instances come from DownloadTasks.createDownloadListener, which also stores the
 * new instance in DownloadTasks.listener.
 */
class DownloadEventHandler implements DownloadTarget {

    /**
     * Returns the chunk's finished byte count, or 0 with a warning when the call throws
     * NullPointerException, so a half-initialised task still gets a history entry instead of
     * aborting the callback.
     */
    private long getFinishedSize(DownloadChunk task, long id) {
        try {
            return task.getFinishedSize();
        } catch (NullPointerException e) {
            AppLog.warn("NPE getting finished download size for ID: " + id,
                    TAG);
            return 0;
        }
    }

    @Override
    public void onDequeue(DownloadChunk task) {
        long id = task.getId();
        String directory = task.getDirectory();
        String saveName = task.getFileName();
        String type = task.getType();
        String extension = task.getExtension();
        String videoId = task.getVideoId();
        int tabId = task.getListIndex();
        String aoBasename = task.getBaseName();

        long sizeFinished = getFinishedSize(task, id);

        AppLog.debug("__deQueue for ID: " + id, TAG);

        DownloadHistory.save(
                String.valueOf(id),
                type,
                videoId,
                tabId,
                "IN_PROGRESS",
                directory,
                saveName,
                aoBasename,
                extension,
                sizeFinished,
                false
        );

        YTD.getAppContext().sendBroadcast(new Intent()
                .setAction("example.youtube.downloader.ACTION_REFRESH_DASHBOARD"));
        NotificationHelper.update();
    }

    /**
     * Records the download as QUEUED before transfer starts and, unlike onDequeue, does not touch
     * the notification. When queueDownloads is set, the thumbnail is saved under the id as a
     * string, e.g. id 42 gives "42".
     */
    @Override
    public void onPreDownload(DownloadChunk task) {
        long id = task.getId();
        String directory = task.getDirectory();
        String saveName = task.getFileName();
        String type = task.getType();
        String extension = task.getExtension();
        String videoId = task.getVideoId();
        int tabId = task.getListIndex();
        String aoBasename = task.getBaseName();

        long sizeFinished = getFinishedSize(task, id);

        AppLog.debug("__preDownload on ID: " + id, TAG);

        DownloadHistory.save(
                String.valueOf(id),
                type,
                videoId,
                tabId,
                "QUEUED",
                directory,
                saveName,
                aoBasename,
                extension,
                sizeFinished,
                false
        );

        YTD.getAppContext().sendBroadcast(new Intent()
                .setAction("example.youtube.downloader.ACTION_REFRESH_DASHBOARD"));

        if (queueDownloads) {
            FormatsFragment.saveThumbnail(String.valueOf(id));
        }
    }

    /**
     * Does nothing unless every chunk file exists on disk. Chunk i of "clip.mp4" is expected at
     * targetDir/clip.mp4.i, so three chunks mean clip.mp4.0, clip.mp4.1 and clip.mp4.2.
     */
    @Override
    public void onFinish(DownloadChunk task) {
        long taskId = task.getId();
        String taskIdString = String.valueOf(taskId);
        String fileName = task.getFileName();
        String targetDir = task.getDirectory();
        int chunkCount = task.getChunkCount();
        boolean allChunksExist = true;
        File[] chunkFiles = new File[chunkCount];

        for (int i = 0; i < chunkCount; i++) {
            chunkFiles[i] = new File(targetDir + File.separator
                    + fileName + "." + i);
        }

        for (int i = 0; i < chunkCount; i++) {
            if (!chunkFiles[i].exists()) {
                allChunksExist = false;
            }
        }

        if (allChunksExist) {
            try {
                // A failure while closing the shared file manager dialog is only logged, so it
                // cannot stop the join.
                if (AppState.fileManagerDialog != null
                        && AppState.fileManagerDialog.isShowing()) {
                    AppState.fileManagerDialog.dismiss();
                }
            } catch (Exception e) {
                AppLog.warn("Exception closing file manager dialog", TAG);
            }

            AppLog.info("all chunks completed for id " + taskId, TAG);
            ProcessMonitor.acquire();

            String audioLink = task.getAudioLink();
            String type = task.getType();
            String extension = task.getExtension();
            String videoId = task.getVideoId();
            int tabId = task.getListIndex();
            String baseName = task.getBaseName();

            AppLog.debug("__finishDownload on ID: " + taskId, TAG);

            try {
                // Concatenates the chunks in index order into the final file. On IOException the
                // chunk files are kept, the download is marked FAILED and nothing below runs.
                StreamCopier.concatenateFiles(
                        chunkFiles,
                        new File(
                                targetDir + File.separator
                                        + fileName)
                );

                // Chunk files are removed only after a successful join, and the return values of
                // delete are not checked.
                for (File file : chunkFiles) {
                    file.delete();
                }
            } catch (IOException e) {
                AppLog.error(TAG, "unable to join the chunks of " + fileName, e);
                DownloadHistory.save(taskIdString, type, videoId, tabId, "FAILED", targetDir, fileName, baseName,
                        extension, 0L, false);
                YTD.getAppContext().sendBroadcast(new Intent()
                        .setAction("example.youtube.downloader.ACTION_REFRESH_DASHBOARD"));
                NotificationHelper.finish();
                return;
            }

            // These types get a later ffmpeg or ogg step that reads the file from targetDir, so
            // only the other types are scanned into the media store here.
            if (!type.equals("VIDEO-FF-A")
                    && !type.equals("MP3-FF")
                    && !type.equals("VIDEO-FF-1080p")
                    && !type.equals("VIDEO-FF-480p")
                    && !type.equals("AUDIO-ONLY-OPUS")) {

                // Paths and mimeTypes are parallel one-element arrays, and the MIME type is
                // derived from the download type.
                String[] paths = {targetDir +
                        File.separator
                        + fileName};
                String[] mimeTypes = {MediaUtils.getMimeTypeFor(type)};

                MediaUtils.scanMediaFiles(
                        paths,
                        mimeTypes
                );
            }

            // The recorded size is read again from the task here, whereas the join-failure branch
            // records 0.
            DownloadHistory.save(
                    taskIdString,
                    type,
                    videoId,
                    tabId,
                    "COMPLETED",
                    targetDir,
                    fileName,
                    baseName,
                    extension,
                    getFinishedSize(task, taskId),
                    false
            );

            YTD.getAppContext().sendBroadcast(new Intent()
                    .setAction("example.youtube.downloader.ACTION_REFRESH_DASHBOARD"));

            NotificationHelper.finish();

            // Drops the resume keys for this id. The VIDEO-FF pass 1 below writes a fresh set
            // under the same id for the audio download.
            YTD.downloadPrefs.edit()
                    .remove(taskIdString + "_link")
                    .remove(taskIdString + "_chunksTotal")
                    .remove(taskIdString + "_chunksSizeL")
                    .remove(taskIdString + "_totalFileSizeL")
                    .remove(taskIdString + "_partialFileSizeL")
                    .apply();

            // Pass 1 below later puts the audio chunks into DownloadRegistry.chunkMap under this
            // same taskId.
            DownloadRegistry.remove(taskId);

            // Pass 1 of video plus audio: for VIDEO-FF-1080p or VIDEO-FF-480p with a non-empty
            // audio link, a second chunked download of type VIDEO-FF-A starts under the same
            // taskId.
            if ((type.equals("VIDEO-FF-1080p")
                    || type.equals("VIDEO-FF-480p")) && !TextUtils.isEmpty(audioLink)) {
                AppLog.debug("Auto download and mux audio: pass 1 on " + taskId + ", type " + type, TAG);
                DownloadChunk[] downloadTaskCols;

                try {
                    // The third dash-separated part is the resolution label. "VIDEO-FF-1080p"
                    // splits into VIDEO, FF and 1080p, so a baseName of "clip" gives aoToMuxName
                    // "clip_1080p" and the temp file "clip_1080p_temp.m4a".
                    String[] typeStr = type.split("-");
                    String resString = typeStr[2];
                    String aoToMuxName = baseName + "_" + resString;
                    long aoToMuxSizeL = 0L;
                    int chunkRate = 10;

                    // The audio size is split over the video's chunk count with integer division,
                    // e.g. 10,000,003 bytes over 4 chunks gives 2,500,000 per chunk. With no known
                    // size, the audio is fetched as one chunk of size 0.
                    if (FormatsFragment.audioToMuxSize != 0) {
                        AppLog.info("id: " + taskIdString + "; aoToMuxSize: " + FormatsFragment.audioToMuxSize, TAG);
                        aoToMuxSizeL = (FormatsFragment.audioToMuxSize / chunkCount);
                    } else {
                        chunkCount = 1;
                    }

                    downloadTaskCols = new DownloadChunk[chunkCount];
                    long[] downSizeArray = new long[chunkCount];
                    long[] netSpeedArray = new long[chunkCount];
                    long[] remTimeArray = new long[chunkCount];
                    // All chunks share one Bundle holding three long arrays with one slot per
                    // chunk, keyed down_size, net_sp and rem_time.
                    Bundle bundle = new Bundle();
                    bundle.putLongArray("down_size", downSizeArray);
                    bundle.putLongArray("net_sp", netSpeedArray);
                    bundle.putLongArray("rem_time", remTimeArray);

                    for (int i = 0; i < chunkCount; i++) {
                        downloadTaskCols[i] = new DownloadChunk(
                                i, chunkCount, aoToMuxSizeL, task.getTotalFileSize(), bundle, chunkRate, taskId, audioLink,
                                fileName, aoToMuxName + "_temp" + ".m4a", aoToMuxName, videoId, tabId, targetDir, extension,
                                "VIDEO-FF-A", listener, false, AppState.downloadHandler
                        );

                        // Each chunk runs on an executor built by DownloadPoolConfig from
                        // MediaUtils.getThreadCount and chunkCount.
                        downloadTaskCols[i].executeOnExecutor(
                                DownloadPoolConfig.createExecutor(MediaUtils.getThreadCount(), chunkCount), new Void[0]);
                    }

                    // Stores the resume data for the audio pass: _link holds the audio link and
                    // _ao-link holds the video file name. The chunk count and sizes match the
                    // values the chunks were built with.
                    YTD.downloadPrefs.edit().putString(taskIdString + "_link", audioLink).apply();
                    YTD.downloadPrefs.edit().putString(taskIdString + "_ao-link", fileName).apply();

                    AppLog.info("id: " + taskIdString + "; storing chunksTotal " + chunkCount, TAG);
                    AppLog.info("id: " + taskIdString + "; storing chunksSize " + aoToMuxSizeL, TAG);

                    YTD.downloadPrefs.edit().putInt(taskIdString + "_chunksTotal", chunkCount).apply();
                    YTD.downloadPrefs.edit().putLong(taskIdString + "_chunksSizeL", aoToMuxSizeL).apply();
                    YTD.downloadPrefs.edit().putLong(taskIdString + "_totalFileSizeL", FormatsFragment.audioToMuxSize).apply();

                    DownloadRegistry.chunkMap.put(taskId, downloadTaskCols);

                } catch (MalformedURLException e) {
                    // A MalformedURLException is only logged. Chunks already started are not
                    // cancelled here, and neither the preferences nor chunkMap are written.
                    AppLog.error(TAG, "unable to start Download Manager -> ", e);
                }
            }

            // Pass 2: a finished VIDEO-FF-A download queues an FFmpeg mux under the same taskId.
            // The video path is built from getAudioLink, and the audio is baseName_temp.m4a in
            // targetDir.
            if (type.equals("VIDEO-FF-A")) {
                AppLog.debug("Auto download and mux audio: pass 2 on " + taskId, TAG);

                String aoName = baseName + "_temp" + ".m4a";
                String audioPath = targetDir
                        + File.separator
                        + aoName;
                String videoPath = targetDir + File.separator + audioLink;

                if (!(TextUtils.isEmpty(videoPath))) {
                    DownloadTasks.enqueueMux(videoPath, audioPath, targetDir, baseName, extension, taskId, videoId, tabId);
                }
            }

            // MP3-FF stores the base and file names under _mp3_ops_ keys, then queues a "conv" job
            // with restart true, so the job keeps this taskId, and useFFmpeg false.
            if (type.equals("MP3-FF")) {
                AppLog.debug("Auto download and encode to mp3:"
                                + "\nenqueing task for id: " + taskId
                        , TAG);

                YTD.downloadPrefs.edit()
                        .putString(taskIdString + "_mp3_ops_aobasename", baseName)
                        .putString(taskIdString + "_mp3_ops_aofilename", fileName)
                        .apply();

                DownloadTasks.enqueueAudioTask(
                        taskId, fileName, targetDir, extension, videoId, tabId, baseName, "conv", true, false
                );
            }

            boolean ffmpegAutoCb = YTD.settings.getBoolean("ffmpeg_auto_cb", false);

            // Opus is wrapped into an .ogg only when ffmpeg_auto_cb is off. With it on,
            // AUDIO-ONLY-OPUS is also excluded from the automatic FFmpeg step below, so it gets no
            // follow-up.
            if (type.equals("AUDIO-ONLY-OPUS") && !ffmpegAutoCb) {
                AppLog.debug("Auto wrap opus into ogg:"
                                + "\nenqueing task for id: " + taskId
                        , TAG);

                DownloadTasks.enqueueOggWrap(taskId, targetDir + File.separator + fileName, targetDir, videoId, tabId, baseName);
            }

            String audioExtractionType = YTD.settings.getString("audio_extraction_type", "conv");

            // The automatic FFmpeg step runs only when ffmpeg_auto_cb is on and the type is none
            // of those listed. AUDIO-ONLY is skipped only when audio_extraction_type is "extr", so
            // with the default "conv" it is converted. Because restart is false, the job gets a
            // new id.
            if (ffmpegAutoCb
                    && !type.equals("VIDEO-FF-1080p")
                    && !type.equals("VIDEO-FF-480p")
                    && !type.equals("VIDEO-FF-A")
                    && !type.equals("MP3-FF")
                    && !type.equals("VIDEO-ONLY")
                    && !(type.equals("AUDIO-ONLY") && audioExtractionType.equals("extr"))
                    && !type.equals("AUDIO-ONLY-OPUS")) {

                AppLog.debug("Auto FFmpeg task:"
                                + "\nenqueuing task for id: " + taskId
                        , TAG);

                DownloadTasks.enqueueAudioTask(
                        taskId, fileName, targetDir, extension, videoId, tabId, baseName, audioExtractionType, false, true
                );
            }
        }
    }

    /**
     * Status starts at PAUSED, and each matching check may overwrite it, so the last match wins.
     * An InvalidLinkException whose message also contains "http error code: 404" ends as EXPIRED,
     * and a FileNotFoundException ends as FAILED.
     */
    @Override
    public void onError(DownloadChunk task, Throwable error) {
        String fileName = task.getFileName();
        long id = task.getId();
        String targetDir = task.getDirectory();
        String type = task.getType();
        String extension = task.getExtension();
        String videoId = task.getVideoId();
        int tabId = task.getListIndex();
        String baseName = task.getBaseName();

        AppLog.warn("__errorDownload on ID: " + id, TAG);

        // The partial size saved with the status falls back to 0 when the task throws
        // NullPointerException, and the user then sees a generic try-again toast.
        long maxSizeL = 0;
        try {
            maxSizeL = task.getPartialSize();
        } catch (NullPointerException e) {
            AppLog.warn("errorDownload: NPE @ DM Maps", TAG);
            Toast.makeText(YTD.getAppContext(),
                    YTD.getAppContext().getString(R.string.generic_error) + "\n" +
                            YTD.getAppContext().getString(R.string.try_again)
                    , Toast.LENGTH_SHORT).show();
        }

        // stays "PAUSED" unless the error below marks the download as failed or expired
        String downloadStatus = "PAUSED";
        String saveErrDialogKey = "file_not_found_E";
        String noFreeSpaceToastKey = "no_free_space_E";

        // The message text picks the dialog's second line. This dialog and the SSL/socket dialog
        // share networkFailureKey, so only the first network dialog per id is shown.
        if (error instanceof NetworkErrorException) {
            String errorMsg = error.getMessage();
            if (errorMsg.equals("Network blocked.")) {
                showErrorDialogOnce(id, networkFailureKey,
                        R.string.network_error, R.string.no_net);
            }
            if (errorMsg.equals("Network blocked. Use wi-fi only enabled.")) {
                showErrorDialogOnce(id, networkFailureKey,
                        R.string.network_error, R.string.wifi_only_summary);
            }
            AppLog.warn(" -> " + errorMsg, TAG);
        }

        if (error instanceof NoFreeSpaceException) {
            AppLog.warn(" -> Not enough free space on memory storage.", TAG);
            showToastOnce(id, noFreeSpaceToastKey,
                    R.string.not_enough_space_sdcard_error);
        }

        // find matches anywhere in the message, so any listed 4xx code after "http error code: "
        // fails the download. Codes not in the list, such as 5xx, leave it PAUSED.
        if (error != null && error.getMessage() != null) {
            String stringToMatch = error.getMessage();

            String httpErrorRegex = "http error code: (400|401|402|403|404|405|406|407|408|409|410|411|412|413|414|415|416|417|418|421|422|423|424|426|428|429|431|451)";
            Pattern httpErrorPattern = Pattern.compile(httpErrorRegex);

            Matcher httpErrorMatcher = httpErrorPattern.matcher(stringToMatch);

            if (httpErrorMatcher.find()) {
                AppLog.warn(httpErrorMatcher.group(1) + " HTTP Error for ID: " + id, TAG);
                downloadStatus = "FAILED";
                showToastOnce(id, "http_4xx_E", R.string.network_error);
                // A 403 clears every entry in playerPrefs, not one key.
                if (httpErrorMatcher.group(1).equals("403")) {
                    AppLog.warn("### HTTP error 403. Deleting stored jsPl.", TAG);
                    YTD.playerPrefs.edit().clear().apply();
                }
            }
        }

        if (error instanceof InvalidLinkException) {
            AppLog.warn(" -> Invalid Link Exception.", TAG);

            downloadStatus = "EXPIRED";

            // The toast appears once per id through the invalid_link_E flag. refreshLinks,
            // however, runs on every invalid-link error while a dashboard callback exists and
            // retryOnInvalidLink is set.
            if (DownloadTasks.dashboardCallback != null
                    && DownloadTasks.retryOnInvalidLink) {
                if (!YTD.settings.getBoolean(id +
                        "invalid_link_E", false)) {

                    Toast.makeText(YTD.getAppContext(),
                            fileName + ": " + YTD.getAppContext().getString(R.string.downloading) + "\n" +
                                    YTD.getAppContext().getString(R.string.wait)
                            , Toast.LENGTH_SHORT).show();
                }
                YTD.settings.edit().putBoolean(id + "invalid_link_E", true).apply();
                AppState.refreshLinks(dashboardCallback, YTD.refreshSource);
            }
        }

        if (error instanceof SSLException
                || error instanceof SocketException) {
            AppLog.warn(" -> Network Connection Error.", TAG);
            showErrorDialogOnce(id, networkFailureKey,
                    R.string.network_error, null);
        }

        if (error instanceof FileNotFoundException) {
            AppLog.warn(" -> File Not Found Exception.", TAG);
            showErrorDialogOnce(id, saveErrDialogKey, R.string.unable_save_dialog_msg, null);
            downloadStatus = "FAILED";
        }

        // An aborted download skips this block entirely, so no notification finish, history save
        // or refresh broadcast happens for it. Messages raised above for the same error still
        // appear.
        if (!(error instanceof DownloadAbortedException)) {
            // The failure toast has its own per-id flag, e.g. "42download_failed" for id 42. The
            // flag is set even when showing the toast throws.
            if (!YTD.settings.getBoolean(id + "download_failed", false)) {
                try {
                    Toast.makeText(YTD.getAppContext(),
                            fileName + ": " + YTD.getAppContext().getString(R.string.download_failed)
                            , Toast.LENGTH_SHORT).show();
                } catch (Exception ee) {
                    // no-op
                }
            }
            YTD.settings.edit().putBoolean(id + "download_failed", true).apply();
            NotificationHelper.finish();
            DownloadHistory.save(
                    String.valueOf(id),
                    type,
                    videoId,
                    tabId,
                    downloadStatus,
                    targetDir,
                    fileName,
                    baseName,
                    extension,
                    maxSizeL,
                    false
            );

            YTD.getAppContext().sendBroadcast(new Intent()
                    .setAction("example.youtube.downloader.ACTION_REFRESH_DASHBOARD"));
        }
    }
}
