package settings.preferences;

import android.preference.Preference;

class CrowdinClickListener implements Preference.OnPreferenceClickListener {

    final UpdatesFragment fragment;

    CrowdinClickListener(UpdatesFragment updatesFragment) {
        fragment = updatesFragment;
    }

    /**
     * Only marks the click as handled by returning true.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        return true;
    }
}
