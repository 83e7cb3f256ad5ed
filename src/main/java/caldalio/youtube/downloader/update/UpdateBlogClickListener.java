/*
 * Handles the positive button of the update dialog by opening the release summary link in any app
 * that can view it, choosing the beta or the stable link from the service's flag. When no app can
 * open it, a warning popup is shown instead.
 */
package caldalio.youtube.downloader.update;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;

import app.storage.PopUpDialog;

import app.logging.AppLog;

class UpdateBlogClickListener implements DialogInterface.OnClickListener {
	final UpdateAppService service;
	
	UpdateBlogClickListener(UpdateAppService service) {
		this.service = service;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {

		String github_blog_summary = (service.betaUpdate)
				? YTD.getAppContext().getString(R.string.github_blog_summary_beta)
				: YTD.getAppContext().getString(R.string.github_blog_summary);

		Intent noAppFound = new Intent(Intent.ACTION_VIEW);
		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the service's
		// context, not from an activity.
		noAppFound.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri = Uri.parse(github_blog_summary);
		noAppFound.setData(uri);
		
		try {
			service.startActivity(noAppFound);
		} catch (ActivityNotFoundException e) {
			AppLog.warn("No suitable Apps found.", UpdateAppService.logTag);
			// The popup is anchored to the same activity that hosted the update dialog.
			PopUpDialog.create().show(YTD.getAppContext().getString(R.string.warning), YTD.getAppContext().getString(R.string.share_warning), 1, service.currentActivity());
		}
	}
	
}
