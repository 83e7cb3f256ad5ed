package settings.preferences;

import android.preference.Preference;

class GithubBlogClickListener implements Preference.OnPreferenceClickListener {

    final UpdatesFragment fragment;

    GithubBlogClickListener(UpdatesFragment updatesFragment) {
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
