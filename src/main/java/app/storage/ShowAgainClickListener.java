package app.storage;

import android.content.DialogInterface;

import caldalio.youtube.downloader.YTD;

import app.logging.AppLog;

class ShowAgainClickListener implements DialogInterface.OnClickListener {
    final PopUpDialog dialogHelper;
    final String prefKey;

    ShowAgainClickListener(PopUpDialog dialogHelper, String prefKey) {
        this.dialogHelper = dialogHelper;
        this.prefKey = prefKey;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Reads the shared static checkbox, which belongs to the most recently built preference
        // dialog. Only an unchecked box is saved; a checked box writes nothing.
        if ((prefKey != null) && (!PopUpDialog.showAgainCheckBox.isChecked())) {
            YTD.settings.edit().putBoolean(prefKey, false).apply();
            AppLog.debug(prefKey + " checkbox disabled", PopUpDialog.logTag);
        }
    }
}
