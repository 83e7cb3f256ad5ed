/*
 * Receives media scanner completion callbacks and stores each scanned file's content URI in the
 * YTD.mediaScanUris preferences, keyed by file path; a scan that yields no URI is only logged.
 */
package app.storage;

import android.media.MediaScannerConnection;
import android.net.Uri;

import caldalio.youtube.downloader.YTD;

import app.logging.AppLog;

class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {
    MediaScanListener() {
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        AppLog.verbose("file: " + path + " -> on scan completed uri: " + uri, MediaUtils.logTag);
        if (uri != null) {
            YTD.mediaScanUris.edit().putString(path, uri.toString()).apply();
        }
    }
}
