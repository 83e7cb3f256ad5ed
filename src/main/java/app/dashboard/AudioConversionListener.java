/*
 * Starts an MP3 conversion of an audio file when the dialog's confirm button is pressed. It reads
 * the chosen option from the dialog's spinner and the remove-audio checkbox at click time, logs
 * them, and hands everything to the shared AppState to run FFmpeg.
 */
package app.dashboard;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import caldalio.youtube.downloader.R;

import java.io.File;

import app.logging.AppLog;

class AudioConversionListener implements DialogInterface.OnClickListener
{
    final AppState appState;
    final View dialogView;
    final CheckBox removeAudioBox;
    final File audioFile;

    AudioConversionListener(AppState appState, View dialogView, CheckBox removeAudioBox,
        File audioFile)
    {
        this.appState = appState;
        this.dialogView = dialogView;
        this.removeAudioBox = removeAudioBox;
        this.audioFile = audioFile;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        Spinner spinner = dialogView.findViewById(R.id.mp3_spinner_a);
        // The first two spinner values are passed on as the two MP3 parameters of launchFfmpeg;
        // passing them non-null is what separates a conversion from an extraction-only run.
        String[] mp3Params = appState.getSpinnerValues(spinner);
        boolean removeAudio = removeAudioBox.isChecked();
        final String message = "Launching FFmpeg on: " + audioFile +
                               "\n-> mode: conversion to mp3 from audio file" +
                               "\n-> remove audio: " + removeAudio;
        AppLog.verbose(message, AppState.LOG_TAG);
        appState.launchFfmpeg(audioFile, mp3Params[0],
            mp3Params[1], removeAudio);
    }
}
