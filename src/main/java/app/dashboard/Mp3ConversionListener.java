/*
 * Starts an MP3 conversion of a video file when the dialog's confirm button is pressed. At click
 * time it reads the chosen spinner option and the remove-video checkbox, logs them, and asks the
 * shared AppState to launch FFmpeg with these options.
 */
package app.dashboard;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import caldalio.youtube.downloader.R;

import java.io.File;

import app.logging.AppLog;

class Mp3ConversionListener implements DialogInterface.OnClickListener
{
    final AppState appState;
    final View dialogView;
    final CheckBox removeVideoBox;
    final File videoFile;

    Mp3ConversionListener(AppState appState, View dialogView,
        CheckBox removeVideoBox, File videoFile)
    {
        this.appState = appState;
        this.dialogView = dialogView;
        this.removeVideoBox = removeVideoBox;
        this.videoFile = videoFile;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        Spinner spinner = dialogView.findViewById(R.id.mp3_spinner);
        // The first two spinner values become the two MP3 parameters; non-null values distinguish
        // this from an extraction-only launch.
        String[] mp3Params = appState.getSpinnerValues(spinner);
        boolean removeVideo = removeVideoBox.isChecked();
        final String message = "Launching FFmpeg on: " + videoFile +
            "\n-> mode: conversion to mp3 from video file" +
            "\n-> remove video: " + removeVideo;
        AppLog.verbose(message, AppState.LOG_TAG);
        appState.launchFfmpeg(videoFile, mp3Params[0], mp3Params[1],
            removeVideo);
    }
}
