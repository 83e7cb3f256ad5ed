package settings.preferences;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.preference.Preference;

import app.logging.AppLog;
import app.storage.PopUpDialog;
import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;
import caldalio.youtube.downloader.menu.AboutActivity;

/**
 * Shares the long app name as the subject and the share message as plain text, through a system
 * chooser.
 */
class ShareClickListener implements Preference.OnPreferenceClickListener {

    final SettingsFragment fragment;

    ShareClickListener(SettingsFragment shareFragment) {
        fragment = shareFragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, YTD.getAppContext().getString(R.string.app_name_long));

            String shareMessage = YTD.getAppContext().getString(R.string.share_message);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

            // The share message is also used as the chooser title.
            fragment.startActivity(Intent.createChooser(shareIntent, shareMessage));
        } catch (ActivityNotFoundException e) {
            AppLog.warn("No suitable Apps found.", AboutActivity.logTag);

            PopUpDialog.create().show(
                    YTD.getAppContext().getString(R.string.warning),
                    YTD.getAppContext().getString(R.string.share_warning),
                    1,
                    fragment.getActivity());
        }
        // Returns true even on failure, so the click always counts as handled.
        return true;
    }
}
