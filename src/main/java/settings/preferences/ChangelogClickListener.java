package settings.preferences;

import android.content.Intent;
import android.preference.Preference;

import caldalio.youtube.downloader.docs.ChangelogActivity;

/**
 * Opens the changelog screen from the hosting activity; it always returns true, so the click
 * counts as handled.
 */
class ChangelogClickListener implements Preference.OnPreferenceClickListener {

    final SettingsFragment fragment;

    ChangelogClickListener(SettingsFragment changelogFragment) {
        fragment = changelogFragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(fragment.getActivity(), ChangelogActivity.class);
        fragment.startActivity(intent);
        return true;
    }
}
