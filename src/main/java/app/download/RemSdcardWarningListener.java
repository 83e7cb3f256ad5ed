/*
 * Shows a warning dialog when the removable-sdcard switch is turned on, and nothing when it is
 * turned off.
 */
package app.download;

import android.preference.Preference;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;

import app.logging.AppLog;
import app.storage.PopUpDialog;

class RemSdcardWarningListener implements Preference.OnPreferenceClickListener {
    final SettingsFragment fragment;

    RemSdcardWarningListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // A SwitchPreference toggles before its click listener runs, so isChecked already gives
        // the new state.
        if (fragment.remSdcardPreference.isChecked()) {
            AppLog.verbose("showing 'removable sdcard use warning'", SettingsFragment.LOG_TAG);

            // The dialog is tied to the "rem_sdcard_use_warning_pref" key and shown over the
            // fragment's host activity.
            PopUpDialog.create().showDialogWithPreference(
                YTD.getAppContext().getString(R.string.warning),
                YTD.getAppContext().getString(R.string.rem_sdcard_use_warning),
                0,
                fragment.getActivity(),
                "rem_sdcard_use_warning_pref",
                false);
        }
        // The click is reported as handled whether or not the dialog was shown.
        return true;
    }
}
