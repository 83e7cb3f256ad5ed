/*
 * Routes a choice from a three-item file dialog to open, share or audio extraction. Sharing and
 * extraction are refused while AppState.processing is set, each with its own busy message.
 */
package app.dashboard;

import android.content.DialogInterface;

import java.io.File;

class FileDialogListener implements DialogInterface.OnClickListener {

    final AppState owner;
    final File file;

    FileDialogListener(AppState owner, File file) {
        this.owner = owner;
        this.file = file;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                owner.openFile(file);
                break;
            case 1:
                if (!AppState.processing) {
                    owner.shareFile(file);
                } else {
                    owner.showBusy();
                }
                break;
            case 2:
                if (!AppState.processing) {
                    // Extraction from this dialog always gets false as its second argument.
                    owner.extractAudio(file, false);
                } else {
                    owner.showBusyConversion();
                }
                break;
            default:
                break;
        }
    }
}
