package settings.preferences;

import android.preference.Preference;

import caldalio.youtube.downloader.YTD;

class BetaUpdateClickListener implements Preference.OnPreferenceClickListener {

    final UpdatesFragment fragment;
    final Preference preference;

    BetaUpdateClickListener(UpdatesFragment updatesFragment, Preference pref) {
        fragment = updatesFragment;
        preference = pref;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Reads the preference stored at construction, not the clicked one. While that preference
        // is disabled, the upgradable flag is reset to its default.
        if (!this.preference.isEnabled()) {
            YTD.settings
                    .edit()
                    .putInt("YTD_UPGRADABLE_FLAG", YTD.UPGRADABLE_FLAG_DEFAULT)
                    .apply();
        }
        return true;
    }
}
