/*
 * Handles the confirm button of a rename dialog for one DownloadItem. A same name is only logged,
 * and a taken name raises a warning dialog. Otherwise File.renameTo is tried, with MoveFileTask as
 * the copy-and-delete fallback when it returns false. Every path ends by hiding the soft keyboard
 * from the name field.
 */
package app.dashboard;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;
import caldalio.youtube.downloader._MainActivity;

import java.io.File;

import app.logging.AppLog;
import app.storage.DownloadHistory;
import app.storage.MediaUtils;
import app.storage.PopUpDialog;

/**
 * Renames an item's file to the text in the dialog field, then renames its subtitles and updates the
 * history and MediaStore.
 */
class RenameListener implements DialogInterface.OnClickListener {

    final AppState owner;
    final TextView nameField;
    final DownloadItem item;

    RenameListener(AppState owner, TextView nameField, DownloadItem item) {
        this.owner = owner;
        this.nameField = nameField;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The text is used as entered, extension included, and both files sit in the item's
        // folder, so only the name changes.
        String newName = nameField.getText().toString();
        String folder = item.getFolder();
        File oldFile = new File(folder, item.getFileName());
        File newFile = new File(folder, newName);

        // Equality is exact, so a change in case alone counts as a new name.
        if (!item.getFileName().equals(newName)) {
            if (!newFile.exists()) {
                boolean renamed = oldFile.renameTo(newFile);

                if (renamed) {
                    // For example, renaming clip.mp4 to talk.mp4 gives clip and talk, which the
                    // subtitle, languages and history updates use.
                    String newNameNoExt = MediaUtils.getNameWithoutExtension(newName);
                    String oldNameNoExt = MediaUtils.getNameWithoutExtension(item.getFileName());

                    // The subtitle files and their languages entry follow the name without extension.
                    owner.renameSubtitleFiles(folder, oldNameNoExt, folder, newNameNoExt);
                    owner.moveSubtitleLanguages(folder, oldNameNoExt, folder, newNameNoExt);
                    // The history title becomes the new name without extension, while id,
                    // position, status, extra and size are carried over.
                    DownloadHistory.save(item.getId(), item.getType(), item.getVideoId(), item.getPosition(), item.getStatus(),
                            folder, newName, newNameNoExt, item.getExtra(), item.getTotalBytes(), false);

                    // The old path is dropped from the media index before the new one is scanned
                    // with the MIME type for the item's type.
                    MediaUtils.removeFromMediaStore(oldFile);
                    MediaUtils.scanMediaFiles(new String[]{newFile.getAbsolutePath()}, new String[]{MediaUtils.getMimeTypeFor(item.getType())});

                    owner.refreshDashboard();

                    AppLog.debug("'" + oldFile.getName() + "' renamed to '" + newName + "'", AppState.LOG_TAG);

                } else {
                    AppLog.warn("'" + oldFile.getName() + "' NOT renamed; trying SAF-move", AppState.LOG_TAG);
                    // The fallback runs asynchronously, and that task does its own history update
                    // and dashboard refresh when it finishes.
                    new MoveFileTask(owner).execute(new File[]{oldFile, newFile});
                }
            } else {
                if(owner.isActive()) {
                    AppLog.warn("DashboardActivity#rename -> New filename already exists", AppState.LOG_TAG);
                    PopUpDialog.create().show(
                            YTD.getAppContext().getString(R.string.long_press_warning_title),
                            YTD.getAppContext().getString(R.string.rename_unable_msg), 0, _MainActivity.mainActivity);
                }
            }
        } else {
            AppLog.warn("DashboardActivity#rename -> Same name used", AppState.LOG_TAG);
        }

        InputMethodManager imm = (InputMethodManager) _MainActivity.mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
    }
}
