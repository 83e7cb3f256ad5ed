/*
 * Maps the nine entries of the item menu, by index 0 to 8, to actions on AppState.currentItem, so
 * that field must point at the chosen item when an entry is clicked.
 */
package app.dashboard;

import android.content.DialogInterface;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;

class MenuActionListener implements DialogInterface.OnClickListener {

    final AppState owner;

    MenuActionListener(AppState owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                owner.playItem(AppState.currentItem);
                break;
            case 1:
                owner.shareItem(AppState.currentItem);
                break;
            case 2:
                owner.openItemFolder(AppState.currentItem);
                break;
            case 3:
                // Index 3 flips the status. An item whose status equals the localized failed
                // string becomes completed, and every other status becomes failed. For example, a
                // completed item turns failed, and a second tap turns it back to completed.
                if (AppState.currentItem.getStatus().equals(YTD.getAppContext().getString(R.string.json_status_failed))) {
                    AppState.setItemStatus(AppState.currentItem, YTD.completedStatus);
                } else {
                    AppState.setItemStatus(AppState.currentItem, YTD.failedStatus);
                }
                break;
            case 4:
                owner.extractAudioItem(AppState.currentItem);
                break;
            case 5:
                owner.renameItem(AppState.currentItem);
                break;
            case 6:
                owner.showItemInfo(AppState.currentItem);
                break;
            case 7:
                owner.convertItem(AppState.currentItem);
                break;
            case 8:
                owner.deleteItem(AppState.currentItem);
                break;
            default:
                break;
        }
    }
}
