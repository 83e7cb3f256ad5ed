/*
 * Checks online for a newer app version before logging is turned on. A progress dialog is shown
 * while doInBackground fetches the update data and compares it with the installed version.
 * onPostExecute stores the result as the upgradable flag, dismisses the dialog and sets the
 * logging switch from handleUpdateFlag. The task must be started with the update data URL as its
 * only parameter.
 */
package app.download;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;

import caldalio.youtube.downloader.update.UpdateChecker;

import app.logging.AppLog;
import app.storage.ContentFetcher;

@SuppressLint("StaticFieldLeak")
class UpdateCheckTask extends AsyncTask {
    final SettingsFragment fragment;
    String version;
    ProgressDialog progressDialog;

    UpdateCheckTask(SettingsFragment fragment) {
        this.fragment = fragment;
        // The dialog is built in the constructor, so the fragment must already have an activity.
        progressDialog = new ProgressDialog(fragment.getActivity());
    }

    /**
     * Runs on the background thread. Returns the comparison result from UpdateChecker, or "e" when
     * the fetched content is empty or any exception occurs.
     */
    protected String checkVersion(String... params) {
        try {
            AppLog.debug("doInBackground...", SettingsFragment.LOG_TAG);
            String content = new ContentFetcher().fetch(params[0]);
            if (!content.isEmpty()) {
                return UpdateChecker.compareVersions(this, content);
            }
            return "e";
        } catch (Exception e) {
            AppLog.error(SettingsFragment.LOG_TAG, "doInBackground: ", e);
            // Only the failure path sets version here.
            version = "n.a.";
            return "e";
        }
    }

    protected void processVersion(String message) {
        // On "e" no flag is written, so the switch later reads whatever flag is already stored.
        if (message.contentEquals("e")) {
            AppLog.debug("version comparison not tested", SettingsFragment.LOG_TAG);
        } else {
            if (message.contains("_v")) {
                // Keeps the text after the first "_v"; for example "a_v1.2" gives "1.2", while
                // "a_v1_v2" gives "1".
                version = message.split("_v")[1];
            } else {
                version = message;
            }

            // Only the exact results ">", "==" and "<" write a flag; any other message leaves it
            // unchanged.
            if (message.contentEquals(">")) {
                AppLog.debug("version comparison: newer v. available - upgrading", SettingsFragment.LOG_TAG);
                YTD.settings.edit().putInt("YTD_UPGRADABLE_FLAG", YTD.UPGRADABLE).apply();
            } else if (message.contentEquals("==")) {
                AppLog.debug("version comparison: latest version is already installed!", SettingsFragment.LOG_TAG);
                YTD.settings.edit().putInt("YTD_UPGRADABLE_FLAG", YTD.NOT_UPGRADABLE).apply();
            } else if (message.contentEquals("<")) {
                AppLog.debug("version comparison: installed v. higher than the online v.", SettingsFragment.LOG_TAG);
                YTD.settings.edit().putInt("YTD_UPGRADABLE_FLAG", YTD.NOT_UPGRADABLE).apply();
            }
        }

        // Checked before dismissing, because onPreExecute skips showing the dialog when the
        // activity is gone or finishing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // The default here is YTD.NOT_UPGRADABLE, not the YTD.UPGRADABLE_FLAG_DEFAULT used in LoggingToggleListener. With no stored
        // flag, handleUpdateFlag takes its non-update branch and the switch is turned on.
        int actualFlag = YTD.settings.getInt("YTD_UPGRADABLE_FLAG", YTD.NOT_UPGRADABLE);
        fragment.enableLoggingPreference.setChecked(fragment.handleUpdateFlag(actualFlag));
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return checkVersion((String[]) objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        processVersion((String) o);
    }

    @Override
    protected void onPreExecute() {
        progressDialog.setMessage(YTD.getAppContext().getString(R.string.wait));
        // The dialog is shown only while the fragment still has a live activity.
        if (progressDialog != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
            progressDialog.show();
        }
    }
}
