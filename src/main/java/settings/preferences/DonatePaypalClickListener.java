package settings.preferences;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import app.logging.AppLog;
import app.storage.PopUpDialog;
import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;
import caldalio.youtube.downloader.menu.DonateActivity;

/**
 * Opens the PayPal link in any app that can view it.
 */
class DonatePaypalClickListener implements Preference.OnPreferenceClickListener {

    final DonateFragment fragment;

    DonatePaypalClickListener(DonateFragment donateFragment) {
        fragment = donateFragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String url = fragment.getString(R.string.paypal_me_link);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            fragment.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLog.warn("No suitable Apps found.", DonateActivity.logTag);

            PopUpDialog.create().show(
                    YTD.getAppContext().getString(R.string.warning),
                    YTD.getAppContext().getString(R.string.share_warning),
                    1,
                    fragment.getActivity());
        }
        return true;
    }
}
