/*
 * Marks the version check as cancelled when the user cancels its progress dialog; fetchUpdateData
 * checks this flag before parsing.
 */
package caldalio.youtube.downloader.update;

import android.content.DialogInterface;

class ProgressCancelListener implements DialogInterface.OnCancelListener {
	
	final VersionCheckTask task;

	ProgressCancelListener(VersionCheckTask task) {
		this.task = task;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		task.cancelled = true;
	}
	
}
