/*
 * Routes the tapped row of a two-row list dialog to AppState, always acting on the file given at
 * construction.
 */
package app.dashboard;

import android.content.DialogInterface;

import java.io.File;

/**
 * Two-item dialog: 0 shows details and 1 deletes the file. While AppState.processing is set,
 * deletion shows the busy message instead.
 */
class FailedItemDialogListener implements DialogInterface.OnClickListener {

    final AppState owner;
    final File file;

    FailedItemDialogListener(AppState owner, File file) {
        this.owner = owner;
        this.file = file;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                owner.showDetails(file);
                break;
            case 1:
                // The flag is read at click time, so a job started after the dialog opened still
                // blocks deletion.
                if (!AppState.processing) {
                    owner.deleteItemFile(file);
                } else {
                    owner.showBusy();
                }
                break;
            // Any other index, such as the negative dialog button constants, is ignored.
            default:
                break;
        }
    }
}
