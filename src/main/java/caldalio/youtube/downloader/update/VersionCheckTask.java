/*
 * Fetches the update data off the main thread and acts on the comparison result. In manual mode
 * onPreExecute shows a cancelable progress dialog. doInBackground downloads from the first URL and
 * passes the response to UpdateChecker.parse unless the task or the dialog was cancelled.
 * onPostExecute then sets the upgradable flag, shows the update dialog or a notice, stops the
 * service and closes the progress dialog.
 */
package caldalio.youtube.downloader.update;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;
import caldalio.youtube.downloader.menu.UpdatesActivity;

import app.storage.ContentFetcher;
import app.storage.PopUpDialog;

import app.logging.AppLog;

@SuppressLint("StaticFieldLeak")
class VersionCheckTask extends AsyncTask {

	/**
	 * Set on the main thread by ProgressCancelListener; AsyncTask's own isCancelled() is checked
	 * alongside it.
	 */
	boolean cancelled;
	ProgressDialog progressDialog;
	final UpdateAppService service;

	VersionCheckTask(UpdateAppService service) {
		this.service = service;
		// Created for every task but shown only in manual mode.
		progressDialog = new ProgressDialog(service.currentActivity());
		cancelled = false;
	}

	protected String[] fetchUpdateData(String... urls) {
		try {
			AppLog.debug("doInBackground...", UpdateAppService.logTag);
			ContentFetcher f = (new ContentFetcher());
			String response = f.fetch(urls[0]);
			// An empty response, a cancellation and any exception all yield
			// UpdateChecker.EMPTY_RESULT.
			if (response.isEmpty()) {
				return UpdateChecker.EMPTY_RESULT;
			} else {
				return (!isCancelled() && !cancelled) ? UpdateChecker.parse(this, response) : UpdateChecker.EMPTY_RESULT;
			}
		} catch (Exception e) {
			AppLog.error(UpdateAppService.logTag, "doInBackground: ", e);
			return UpdateChecker.EMPTY_RESULT;
		}
	}

	protected void handleVersionResult(String[] result) {
		// result[0] is the comparison code: "e" means not tested, ">" a newer online version, "=="
		// the same version, "<" a newer installed version. A code outside these four leaves the
		// service running.
		if (result[0].contentEquals("e")) {
			AppLog.debug("version comparison not tested", UpdateAppService.logTag);
			service.stopSelf();

		} else if (result[0].contentEquals(">")) {
			AppLog.debug("version comparison: newer v. available", UpdateAppService.logTag);
			// A beta-only update does not mark the stable build as upgradable.
			if (!service.betaUpdate) {
				YTD.settings.edit().putInt("YTD_UPGRADABLE_FLAG", YTD.UPGRADABLE).apply();
			}
			service.showUpdateDialog(result);
			// the dialog belongs to the activity: the service's work is done
			service.stopSelf();

		} else if (result[0].contentEquals("==")) {
			AppLog.debug("version comparison: latest version is already installed!", UpdateAppService.logTag);
			YTD.settings.edit().putInt("YTD_UPGRADABLE_FLAG", YTD.NOT_UPGRADABLE).apply();
			// In manual mode the user is told that the latest version is already installed.
			if (!service.autoUpdate) {
				PopUpDialog.create().show(YTD.getAppContext().getString(R.string.information), YTD.getAppContext().getString(R.string.upgrade_latest_installed), 0, UpdatesActivity.updatesActivity);
			}
			service.stopSelf();

		} else if (result[0].contentEquals("<")) {
			AppLog.debug("version comparison: installed v. higher than the online v.", UpdateAppService.logTag);
			YTD.settings.edit().putInt("YTD_UPGRADABLE_FLAG", YTD.NOT_UPGRADABLE).apply();
			service.stopSelf();
		}

		// Manual checks close the progress dialog here whatever the result.
		if (!service.autoUpdate) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	@Override
	protected Object doInBackground(Object[] objects) {
		return fetchUpdateData((String[]) objects);
	}

	@Override
	protected void onCancelled() {
		// AsyncTask calls this instead of onPostExecute after cancel(), so the dialog must be
		// dismissed here.
		progressDialog.dismiss();
	}

	@Override
	protected void onPostExecute(Object o) {
		handleVersionResult((String[]) o);
	}

	@Override
	protected void onPreExecute() {
		if (!service.autoUpdate) {
			progressDialog.setMessage(YTD.getAppContext().getString(R.string.wait));
			progressDialog.setOnCancelListener(new ProgressCancelListener(this));
			// The dialog is shown only while the updates screen exists and is not finishing.
			if (progressDialog != null && UpdatesActivity.updatesActivity != null && !UpdatesActivity.updatesActivity.isFinishing()) {
				progressDialog.show();
			}
		}
	}
}
