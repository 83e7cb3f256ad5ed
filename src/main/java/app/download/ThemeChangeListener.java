/*
 * Applies the stored theme to the host activity and recreates the activity when the user picks a
 * different one. "D", "T" and any other value map to the dark, terminal and AMOLED styles.
 */
package app.download;

import android.preference.Preference;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;

import app.logging.AppLog;
import app.storage.MediaUtils;

class ThemeChangeListener implements Preference.OnPreferenceChangeListener {
    final SettingsFragment fragment;

    ThemeChangeListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Runs before the new value is saved, so this is the theme currently in use, "D" when none
        // is stored.
        String actualTheme = YTD.settings.getString("choose_theme", "D");

        // An unknown value falls through to the AMOLED style; for example "A" or "X" both give
        // AppThemeAmoled.
        if (actualTheme.equals("D")) {
            fragment.getActivity().setTheme(R.style.AppThemeDark);
        } else if (actualTheme.equals("T")) {
            fragment.getActivity().setTheme(R.style.AppThemeTerminal);
        } else {
            fragment.getActivity().setTheme(R.style.AppThemeAmoled);
        }

        // Recreation happens only on a real change, so choosing the same theme leaves the activity
        // as it is.
        if (!actualTheme.equals(newValue)) {
            AppLog.verbose("Setting current theme to: " + newValue, SettingsFragment.LOG_TAG);
            MediaUtils.recreateActivity(fragment.getActivity());
        }
        return true;
    }
}
