/*
 * Recreates the settings activity when the user picks a language that differs from the one stored
 * under "lang".
 */
package app.download;

import android.preference.Preference;

import caldalio.youtube.downloader.YTD;

import app.storage.MediaUtils;

class LanguageChangeListener implements Preference.OnPreferenceChangeListener {
    final SettingsFragment fragment;

    LanguageChangeListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // A change listener runs before the new value is saved, so this still reads the old
        // language; "default" is returned when nothing is stored.
        String actualLang = YTD.settings.getString("lang", "default");

        if (!actualLang.equals(newValue)) {
            MediaUtils.recreateActivity(fragment.getActivity());
        }

        // Returning true lets the framework store newValue even when no recreation happened.
        return true;
    }
}
