package settings.preferences;

import android.preference.Preference;

import app.storage.PopUpDialog;
import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;

/**
 * Shows the full license agreement in a simple dialog when the preference is clicked.
 */
class EulaClickListener implements Preference.OnPreferenceClickListener {

    final SettingsFragment fragment;

    EulaClickListener(SettingsFragment eulaFragment) {
        fragment = eulaFragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The message joins the part one title, its summary and part two, with a blank line
        // between each.
        PopUpDialog.create().showSimpleDialog(
                fragment.getString(R.string.eula_review_title),
                fragment.getString(R.string.eula_pt1_title) + "\n\n"
                        + fragment.getString(R.string.eula_pt1_summary)
                        + "\n\n" + YTD.getAppContext().getString(R.string.eula_pt2),
                0,
                fragment.getActivity(),
                true);
        return true;
    }
}
