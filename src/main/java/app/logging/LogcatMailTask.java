/*
 * Collects a log and device details, then offers them to the user to send by email. doInBackground
 * deletes the old logcat file, dumps logcat into it unless the alternative log is in use, and
 * builds the message body. onPostExecute then runs on the UI thread: it attaches the chosen log
 * file to a send intent and opens a chooser, or shows a toast when the file is missing, empty or
 * unreadable. altLogEnabled is read once, in the constructor, so the dump step and the attach step
 * always agree on which file is used.
 */
package app.logging;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;

import app.storage.MediaUtils;

import java.io.File;
import java.io.IOException;

public class LogcatMailTask extends AsyncTask<Void, Void, Void> {
    private final String tag = LogcatMailTask.class.getSimpleName();

    private Activity activity;
    private String body;
    private File logFile;
    private boolean altLogEnabled;

    public LogcatMailTask(Activity activity) {
        this.activity = activity;

        // The setting is read only here. A change made after construction doesn't affect this
        // task.
        altLogEnabled = YTD.settings.getBoolean("alt_log_enabled", false);
    }

    private void buildDeviceInfo() {
        body = YTD.getAppContext().getString(R.string.app_name_short) + " logcat";
        body +=  "\n=====================\n";
        String manufacturer = "Manufacturer: ";
        // Each Build lookup has its own try. A failure keeps just the label text, such as "Model:
        // ", and the body is still built.
        try {
            manufacturer += Build.BRAND + "/" +  Build.MANUFACTURER;
        } catch (Exception e) {
            AppLog.warn("Exception finding manufacturer", tag);
        }
        body += "\n\n" + manufacturer;
        String model = "Model: ";
        try {
            model += Build.MODEL + " (" + Build.DISPLAY + ") " + Build.DEVICE;
        } catch (Exception e) {
            AppLog.warn("Exception finding build", tag);
        }
        body += "\n\n" + model;
        // Unlike the other fields, this one falls back to "-" with no label.
        String api = "-";
        try {
            api = "API v" + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")";
        } catch (Exception e) {
            AppLog.warn("Exception finding version", tag);
        }
        body += "\n\n" + api;
        String kernel = MediaUtils.kernelVersion();
        body += "\n\n" + kernel;
    }

    private Intent buildEmailIntent() {
        if (!altLogEnabled) {
            logFile = YTD.logcatFile;
        } else {
            logFile = YTD.altLogFile;
        }

        // All three checks must pass, or null is returned and sendIntent shows a toast instead.
        if (logFile.exists() && logFile.length() != 0 && logFile.canRead()) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            //noinspection SpellCheckingInspection
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{YTD.getAppContext().getString(R.string.dev_mail)});
            intent.putExtra(Intent.EXTRA_SUBJECT, YTD.getAppContext().getString(R.string.app_name_long) + " " + MediaUtils.appVersion());
            intent.putExtra(Intent.EXTRA_TEXT, body);

            if (logFile.exists() && logFile.length() != 0 && logFile.canRead()) {
                Uri uri;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    String authority = YTD.getAppContext().getApplicationContext().getPackageName() + ".provider";
                    uri = FileProvider.getUriForFile(YTD.getAppContext(), authority, logFile);
                } else {
                    uri = Uri.parse("file://" + logFile);
                }

                intent.putExtra(Intent.EXTRA_STREAM, uri);
            } else {
                AppLog.warn(logFile.getName() + " doesn't exist / is empty / can't be read", tag);
                return null;
            }
            return intent;
        } else {
            AppLog.warn(logFile.getName() + " doesn't exist / is empty / can't be read", tag);
            return null;
        }
    }

    private void sendIntent(Intent intent) {
        if (intent != null) {
            Intent chooser = MediaUtils.createChooser(YTD.getAppContext(), intent, YTD.getAppContext().getString(R.string.logcat_send_title));
            activity.startActivity(chooser);
        } else {
            Toast.makeText(YTD.getAppContext(), YTD.getAppContext().getString(R.string.logcat_empty), Toast.LENGTH_LONG).show();
        }
    }

    private void dumpLogcat() {
        if (!altLogEnabled) {
            AppLog.debug("writing logcat to file...", tag);
            try {
                //noinspection SpellCheckingInspection
                Runtime.getRuntime().exec("logcat -d -v time -f " + YTD.logcatFile.getAbsolutePath()).waitFor();
            } catch (IOException | InterruptedException e) {
                AppLog.error(tag, "Error launching Logcat", e);
            }
        } else {
            AppLog.debug("using alternative log...", tag);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Deleting first means a failed dump leaves no file, so the user gets the empty-log toast
        // rather than an older log.
        YTD.deleteLogcatFile();
        dumpLogcat();
        buildDeviceInfo();
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        Intent intent = buildEmailIntent();
        sendIntent(intent);
    }
}
