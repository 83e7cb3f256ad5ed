package settings.preferences;

import android.preference.Preference;

class TelegramClickListener implements Preference.OnPreferenceClickListener {

    final UpdatesFragment fragment;

    TelegramClickListener(UpdatesFragment updatesFragment) {
        fragment = updatesFragment;
    }

    /**
     * Returns true so the click is handled; no action follows.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        return true;
    }
}
