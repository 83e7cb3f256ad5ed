/*
 * Defers showing a dialog: when run, it hands the stored activity and builder to
 * MediaUtils.showBuilder, and PopUpDialog posts it through a Handler delay.
 */
package app.storage;

import android.app.Activity;
import android.app.AlertDialog;

class DialogShowRunnable implements Runnable {
    final PopUpDialog owner;
    final Activity activity;
    final AlertDialog.Builder builder;

    DialogShowRunnable(PopUpDialog dialog, Activity activity, AlertDialog.Builder builder) {
        this.owner = dialog;
        this.activity = activity;
        this.builder = builder;
    }

    @Override
    public void run() {
        MediaUtils.showBuilder(activity, builder);
    }
}
