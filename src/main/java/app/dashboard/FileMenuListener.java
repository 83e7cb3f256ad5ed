/*
 * Routes a choice from a two-item file menu. Index 0 opens the file and index 1 shares it, unless
 * AppState.processing is set, in which case showBusy is shown instead. Any other index does
 * nothing.
 */
package app.dashboard;

import android.content.DialogInterface;

import java.io.File;

class FileMenuListener implements DialogInterface.OnClickListener {

    final AppState owner;
    final File file;

    FileMenuListener(AppState owner, File file) {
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
            default:
                break;
        }
    }
}
