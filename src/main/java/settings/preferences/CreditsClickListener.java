package settings.preferences;

import android.content.Intent;
import android.preference.Preference;

import caldalio.youtube.downloader.docs.CreditsShowActivity;

/**
 * Opens the credits screen from the hosting activity; it always returns true, so the click counts
 * as handled.
 */
class CreditsClickListener implements Preference.OnPreferenceClickListener {

    final SettingsFragment fragment;

    CreditsClickListener(SettingsFragment creditsFragment) {
        fragment = creditsFragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(fragment.getActivity(), CreditsShowActivity.class);
        fragment.startActivity(intent);
        return true;
    }
}
