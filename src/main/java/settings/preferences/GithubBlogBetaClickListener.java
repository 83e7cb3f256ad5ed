package settings.preferences;

import android.preference.Preference;

class GithubBlogBetaClickListener implements Preference.OnPreferenceClickListener {

    final UpdatesFragment fragment;

    GithubBlogBetaClickListener(UpdatesFragment updatesFragment) {
        fragment = updatesFragment;
    }

    /**
     * Consumes the click by returning true and does nothing else.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        return true;
    }
}
