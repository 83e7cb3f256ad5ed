/*
 * On any dialog button click, saves the checkbox's state under DASHBOARD_SORT_TYPE_REM in
 * settings, ignoring which button was clicked.
 */
package app.dashboard;

import android.content.DialogInterface;
import android.widget.CheckBox;

import caldalio.youtube.downloader.YTD;

class SortCheckListener implements DialogInterface.OnClickListener {

    final AppState owner;
    final CheckBox box;

    SortCheckListener(AppState owner, CheckBox box) {
        this.owner = owner;
        this.box = box;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean enabled = box.isChecked();
        YTD.settings.edit().putBoolean("DASHBOARD_SORT_TYPE_REM", enabled).apply();
    }
}
