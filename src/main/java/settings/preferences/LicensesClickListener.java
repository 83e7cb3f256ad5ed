package settings.preferences;

import android.content.Intent;
import android.preference.Preference;

import caldalio.youtube.downloader.docs.LicensesShowActivity;

/**
 * Opens the licenses screen from the hosting activity; it always returns true, so the click counts
 * as handled.
 */
class LicensesClickListener implements Preference.OnPreferenceClickListener {

    final SettingsFragment fragment;

    LicensesClickListener(SettingsFragment licensesFragment) {
        fragment = licensesFragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(fragment.getActivity(), LicensesShowActivity.class);
        fragment.startActivity(intent);
        return true;
    }
}
