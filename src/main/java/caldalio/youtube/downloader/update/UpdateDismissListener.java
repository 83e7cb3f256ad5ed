/*
 * Negative-button handler for the update dialog; it does nothing itself, so the button only closes
 * the dialog.
 */
package caldalio.youtube.downloader.update;

import android.content.DialogInterface;

class UpdateDismissListener implements DialogInterface.OnClickListener {
	
	final UpdateAppService service;
	
	UpdateDismissListener(UpdateAppService service) {
		this.service = service;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {

	}
	
}
