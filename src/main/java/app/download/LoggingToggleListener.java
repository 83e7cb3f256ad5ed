/*
 * Guards the logging switch. Turning it on first depends on the stored update flag, which may
 * start an update check. Turning it off is logged and accepted.
 */
package app.download;

import android.preference.Preference;

import caldalio.youtube.downloader.YTD;

import app.logging.AppLog;

class LoggingToggleListener implements Preference.OnPreferenceChangeListener {
    final SettingsFragment fragment;

    LoggingToggleListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        fragment.updateLogcatTitle();

        // The switch still shows its old state here, so unchecked means the user is switching
        // logging on.
        if (!fragment.enableLoggingPreference.isChecked()) {
            int actualFlag = YTD.settings.getInt("YTD_UPGRADABLE_FLAG", YTD.UPGRADABLE_FLAG_DEFAULT);
            if (fragment.isAdded()) {
                if (actualFlag == YTD.UPGRADABLE_FLAG_DEFAULT) {
                    // With no stored update result, the change is rejected for now;
                    // UpdateCheckTask sets the switch itself once the check ends.
                    new UpdateCheckTask(fragment).execute(new String[]{YTD.updateDataUrl});
                    return false;
                } else {
                    // A false result from handleUpdateFlag keeps the switch off.
                    return fragment.handleUpdateFlag(actualFlag);
                }
            }
        } else {
            AppLog.verbose("logging disabled", SettingsFragment.LOG_TAG);
        }
        // Also reached when the fragment is not attached, which accepts the change without any
        // check.
        return true;
    }
}
