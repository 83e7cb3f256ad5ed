/*
 * Dialog button handler that keeps an AppState reference but does nothing when clicked.
 */
package app.dashboard;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
    final AppState owner;

    CancelDialogListener(AppState app) {
        this.owner = app;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
