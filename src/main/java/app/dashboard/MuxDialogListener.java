/*
 * Confirm handler for the mux dialog. It reads the remove-audio-and-video checkbox from the
 * dialog's view into AppState.removeAudioVideo and logs the input file together with
 * AppState.outputFile. It then starts the mux on the given file.
 */
package app.dashboard;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

import caldalio.youtube.downloader.R;

import java.io.File;

import app.logging.AppLog;

class MuxDialogListener implements DialogInterface.OnClickListener {
    final AppState owner;
    final View view;
    final File file;

    MuxDialogListener(AppState app, View view, File file) {
        this.owner = app;
        this.view = view;
        this.file = file;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CheckBox cb = view.findViewById(R.id.rem_ao_vo);
        owner.removeAudioVideo = cb.isChecked();
        AppLog.verbose("Launching FFmpeg MUX on: " + file + "\n + " + owner.outputFile + "\n-> remove ao & vo: " +
                owner.removeAudioVideo, AppState.LOG_TAG);
        owner.runMux(file);

    }
}
