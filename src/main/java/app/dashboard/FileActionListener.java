/*
 * Routes a choice from a three-item file dialog. Index 0 shows details. Indexes 1 and 2 transcode
 * or mux the file when deleteFlag is true, or show info when it is false.
 */
package app.dashboard;

import android.content.DialogInterface;

import java.io.File;

class FileActionListener implements DialogInterface.OnClickListener {

    final AppState owner;
    final File file;
    final boolean deleteFlag;

    FileActionListener(AppState owner, File file, boolean deleteFlag) {
        this.owner = owner;
        this.file = file;
        this.deleteFlag = deleteFlag;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                owner.showDetails(file);
                break;
            case 1:
                // Both work items first check AppState.processing, so no new job starts while an
                // FFmpeg run holds the flag, and showBusy appears instead.
                if (!AppState.processing) {
                    if (deleteFlag) {
                        owner.transcodeFile(file);
                    } else {
                        owner.showInfo();
                    }
                } else {
                    owner.showBusy();
                }
                break;
            case 2:

                if (!AppState.processing) {
                    if (deleteFlag) {
                        owner.muxVideo(file);
                    } else {
                        owner.showInfo();
                    }
                } else {
                    owner.showBusy();
                }

                break;
            default:
                break;
        }
    }
}
