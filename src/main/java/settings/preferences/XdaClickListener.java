package settings.preferences;

import android.preference.Preference;

class XdaClickListener implements Preference.OnPreferenceClickListener {

    final UpdatesFragment fragment;

    XdaClickListener(UpdatesFragment updatesFragment) {
        fragment = updatesFragment;
    }

    /**
     * Returns true to consume the click; nothing is opened.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        return true;
    }
}
