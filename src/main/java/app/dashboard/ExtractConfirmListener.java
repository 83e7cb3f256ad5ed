/*
 * Starts an extraction-only FFmpeg run on a video file when the dialog is confirmed, reading the
 * remove-video checkbox at click time and logging the chosen options first.
 */
package app.dashboard;

import android.content.DialogInterface;
import android.widget.CheckBox;

import java.io.File;

import app.logging.AppLog;

class ExtractConfirmListener implements DialogInterface.OnClickListener
{
    final AppState appState;
    final CheckBox removeVideoBox;
    final File videoFile;

    ExtractConfirmListener(AppState appState, CheckBox removeVideoBox,
        File videoFile)
    {
        this.appState = appState;
        this.removeVideoBox = removeVideoBox;
        this.videoFile = videoFile;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        boolean removeVideo = removeVideoBox.isChecked();
        String message = "Launching FFmpeg on: " + videoFile +
            "\n-> mode: extraction only" +
            "\n-> remove video: " + removeVideo;
        AppLog.verbose(message, AppState.LOG_TAG);
        // Both MP3 parameters are null, which is what marks this launch as extraction only.
        appState.launchFfmpeg(videoFile, null, null, removeVideo);
    }
}
