/*
 * Saves the checkbox state as SEARCH_SORT_TYPE_REM whichever dialog button is pressed; SearchTask
 * reapplies the saved sort after each search only while this value is true.
 */
package search;

import android.content.DialogInterface;
import android.widget.CheckBox;

import caldalio.youtube.downloader.YTD;

class SortRememberDialogListener implements DialogInterface.OnClickListener {

    final CheckBox checkBox;
    final SearchHistoryDb fragment;

    SortRememberDialogListener(SearchHistoryDb fragment, CheckBox checkBox) {
        this.fragment = fragment;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        boolean remember = checkBox.isChecked();
        YTD.settings.edit().putBoolean("SEARCH_SORT_TYPE_REM", remember).apply();
    }
}
