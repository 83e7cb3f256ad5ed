package settings.preferences;

import android.preference.Preference;

import caldalio.youtube.downloader.update.UpdateChecker;

/**
 * Registered only while the upgradable flag differs from YTD.UPGRADABLE; it starts an
 * update check.
 */
class UpdateCheckClickListener implements Preference.OnPreferenceClickListener {

    final UpdatesFragment fragment;

    UpdateCheckClickListener(UpdatesFragment updatesFragment) {
        fragment = updatesFragment;
    }


    @Override
    public boolean onPreferenceClick(Preference preference) {
        UpdateChecker.checkForUpdates(false);
        return true;
    }
}
