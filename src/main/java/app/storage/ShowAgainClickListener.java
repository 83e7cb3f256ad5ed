package app.storage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

import caldalio.youtube.downloader.R;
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
        // Reads the checkbox of the dialog whose button was tapped. Only an unchecked box is saved;
        // a checked box writes nothing.
        if ((prefKey != null) && (!((CheckBox) ((AlertDialog) dialog).findViewById(R.id.showAgain)).isChecked())) {
            YTD.settings.edit().putBoolean(prefKey, false).apply();
            AppLog.debug(prefKey + " checkbox disabled", PopUpDialog.logTag);
        }
    }
}
