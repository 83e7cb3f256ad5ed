package settings.preferences;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import app.logging.AppLog;
import app.storage.PopUpDialog;
import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;
import caldalio.youtube.downloader._MainActivity;
import caldalio.youtube.downloader.menu.AboutActivity;

class TranslatorsClickListener implements Preference.OnPreferenceClickListener {

    final SettingsFragment fragment;

    TranslatorsClickListener(SettingsFragment settingsFragment) {
        fragment = settingsFragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The translators summary string is used as the URL to view.
        String url = YTD.getAppContext().getString(R.string.translators_summary);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            fragment.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLog.warn("No suitable Apps found.", AboutActivity.logTag);
            // The warning is shown only while this fragment is attached, but it is anchored on the
            // main activity rather than on this fragment's activity.
            if (fragment.isAdded()) {
                PopUpDialog.create().show(
                        YTD.getAppContext().getString(R.string.warning),
                        YTD.getAppContext().getString(R.string.share_warning),
                        1,
                        _MainActivity.mainActivity);
            }
        }
        return true;
    }
}
