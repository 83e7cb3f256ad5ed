/*
 * Each click on the send-log preference logs the press and starts a new LogcatMailTask for the
 * host activity.
 */
package app.download;

import android.preference.Preference;

import app.logging.AppLog;
import app.logging.LogcatMailTask;

class SendLogListener implements Preference.OnPreferenceClickListener {
    final SettingsFragment fragment;

    SendLogListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        AppLog.verbose("send logcat pressed", SettingsFragment.LOG_TAG);
        // A new task is built on every click, because an AsyncTask instance can run only once.
        new LogcatMailTask(fragment.getActivity()).execute();
        return true;
    }
}
