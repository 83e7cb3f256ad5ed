/*
 * Runs one update check per start command. It reads the beta and auto-update flags from the intent
 * and, when the device is online, starts a VersionCheckTask against YTD.updateDataUrl. The task
 * calls showUpdateDialog back when a newer version exists, and that dialog's buttons use two
 * listener classes that read the same flags. currentActivity picks the host for every dialog: the
 * main activity for automatic checks, the updates screen for manual ones. The service returns no
 * binder and is stopped by the task once the result is handled.
 */
package caldalio.youtube.downloader.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;
import caldalio.youtube.downloader._MainActivity;
import caldalio.youtube.downloader.menu.UpdatesActivity;
import caldalio.youtube.downloader.utils.CustomForegroundColorSpan;
import caldalio.youtube.downloader.utils.CustomTypefaceSpan;

import app.storage.MediaUtils;

import app.logging.AppLog;

public class UpdateAppService extends Service {
	
	/**
	 * Set from the intent in onStartCommand; selects the beta slice of the result array and the
	 * beta link.
	 */
	boolean betaUpdate;
	boolean autoUpdate;
	NotificationManager mNotificationManager;
	static final String logTag = UpdateAppService.class.getSimpleName();

	/**
	 * result[0] holds the comparison code and the rest holds version data; with betaUpdate false
	 * the message uses entries 1, 2 and 3, with true entries 4, 5 and 6.
	 */
	final void showUpdateDialog(String[] result) {
		AppLog.verbose("notifying the user a new version is available", logTag);

		AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity());

		LayoutInflater inflater = LayoutInflater.from(currentActivity());
		View layout = inflater.inflate(R.layout.dialog_msg_text, null);
		TextView msgCnt = layout.findViewById(R.id.msg);

		// beta update data starts three entries later in the result
		int bas = (betaUpdate)?3:0;

		String msgA = YTD.getAppContext().getString(R.string.upgrade_notify_new_version, result[bas + 1]);
		// Reports the device's primary ABI, the first entry of Build.SUPPORTED_ABIS.
		String msgB = "\n\nCPU: " + Build.SUPPORTED_ABIS[0] + "\n\n";
		String msgC = YTD.getAppContext().getString(R.string.title_changelog) + " - " + result[bas + 2] + ":\n" + result[bas + 3] + "\n";

		String message = msgA + msgB + msgC;
		SpannableString content = new SpannableString(message);

		// lastIndexOf("") returns message.length(), so the monospace span covers everything from
		// the last occurrence of the changelog title to the end of the text.
		int firstVisibleLineIndex = message.lastIndexOf(YTD.getAppContext().getString(R.string.title_changelog));
		int lastVisibleLineIndex  = message.lastIndexOf("");
		CustomTypefaceSpan emphasized = new CustomTypefaceSpan("", Typeface.MONOSPACE);
		content.setSpan(emphasized, firstVisibleLineIndex, lastVisibleLineIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		// The accent color runs from the start of the ABI name up to where the changelog title
		// begins, covering the ABI and the blank lines after it.
		int firstVisibleLineIndex2 = message.lastIndexOf(Build.SUPPORTED_ABIS[0]);
		int lastVisibleLineIndex2 = message.lastIndexOf(YTD.getAppContext().getString(R.string.title_changelog));
		int color = ContextCompat.getColor(YTD.getAppContext(), MediaUtils.getAccentColor());
		CustomForegroundColorSpan emphasized2 = new CustomForegroundColorSpan(color);
		content.setSpan(emphasized2, firstVisibleLineIndex2, lastVisibleLineIndex2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		msgCnt.setText(content);
		msgCnt.setTextAppearance(android.R.style.TextAppearance_Small);
		msgCnt.setTextColor(MediaUtils.getTextColor());

		builder.setView(layout);
		builder.setIcon(MediaUtils.dialogIcon())
		.setTitle(YTD.getAppContext().getString(R.string.information))
		.setPositiveButton(YTD.getAppContext().getString(R.string.dialogs_positive), new UpdateBlogClickListener(this))
		.setNegativeButton(YTD.getAppContext().getString(R.string.dialogs_negative), new UpdateDismissListener(this));

		MediaUtils.showBuilder(currentActivity(), builder);

		// The time the dialog was shown is saved under "current_time" in the settings.
		YTD.settings.edit().putLong("current_time", System.currentTimeMillis()).apply();
	}
	
	/**
	 * updatesActivity is null until the updates screen has been created once.
	 */
	final Activity currentActivity() {
		return (autoUpdate)? _MainActivity.mainActivity: UpdatesActivity.updatesActivity;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With a null intent both flags keep their previous values, which are false on a new
		// instance.
		if (intent != null) {
			betaUpdate = intent.getBooleanExtra("BETA_UPDATE", false);
			// AUTO_UPDATE defaults to true, so an intent without it is treated as an automatic
			// check hosted by the main activity.
			autoUpdate = intent.getBooleanExtra("AUTO_UPDATE", true);
		}

		mNotificationManager = (NotificationManager) YTD.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
		
		if (isConnected) {
			try {
				// The task reads only the first URL of this array.
				new VersionCheckTask(this).execute(new String[]{YTD.updateDataUrl});
			} catch (NullPointerException e) {
				// A NullPointerException while creating or starting the task is logged and the
				// check is skipped; this path does not stop the service.
				AppLog.error(logTag, "unable to retrieve update data", e);
			}
		} else {
			// When offline only a warning is logged, and the service is not stopped here either.
			AppLog.warn(YTD.getAppContext().getString(R.string.no_net), logTag);
		}

		super.onStartCommand(intent, flags, startId);
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// until it is started again.
		return START_NOT_STICKY;
	}
}
