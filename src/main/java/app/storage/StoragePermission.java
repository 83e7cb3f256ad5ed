/*
 * Checks that the app holds WRITE_EXTERNAL_STORAGE. When it is missing, the code either explains
 * why with a dialog whose positive button then requests it, or requests it straight away. Both
 * paths use request code 95, so the activity's permission result arrives under one code.
 */
package app.storage;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;

import app.logging.AppLog;

public class StoragePermission {
    public static String logTag = "p";

    public static void checkStoragePermission(Activity activity) {
        if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            AppLog.warn("WRITE_EXTERNAL_STORAGE permission NOT granted", logTag);
            requestStoragePermission(activity);
        }
    }

    public static void requestStoragePermission(Activity activity) {
        // The rationale check is true only after the user has denied once without choosing not to
        // be asked again. Otherwise the system prompt is shown directly.
        if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(YTD.getAppContext().getString(R.string.information));
            builder.setIcon(MediaUtils.dialogIcon());
            builder.setMessage(YTD.getAppContext().getString(R.string.write_storage_permission));

            builder.setPositiveButton(YTD.getAppContext().getString(R.string.dialogs_positive),
                    new StoragePermissionClickListener(activity));

            MediaUtils.showBuilder(activity, builder);
        } else {
            androidx.core.app.ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    95);
        }
    }
}
