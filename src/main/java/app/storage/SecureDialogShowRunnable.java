/*
 * Creates and shows a dialog from a builder when run and stores it in MediaUtils.currentDialog. It
 * does nothing if the activity is null or finishing, and logs any exception from create or show.
 */
package app.storage;

import android.app.Activity;
import android.app.AlertDialog;

import app.logging.AppLog;

class SecureDialogShowRunnable implements Runnable {
    final Activity activity;
    final AlertDialog.Builder builder;

    SecureDialogShowRunnable(Activity activity, AlertDialog.Builder builder) {
        this.activity = activity;
        this.builder = builder;
    }

    @Override
    public void run() {
        if (this.activity == null || this.activity.isFinishing()) {
            return;
        }
        try {
            MediaUtils.currentDialog = this.builder.create();
            MediaUtils.currentDialog.show();
        } catch (Exception e) {
            AppLog.error(MediaUtils.logTag, "Exception @ secureShowDialog: ", e);
        }
    }
}
