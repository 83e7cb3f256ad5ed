/*
 * Hosts the update settings fragment and publishes itself through a static field, so the update
 * service and its version-check task can anchor dialogs to it when a check is started by hand. The
 * locale handling in attachBaseContext mirrors the other menu screens. onCreate themes the window,
 * adds the fragment and only then stores the reference.
 */
package caldalio.youtube.downloader.menu;

import settings.preferences.UpdatesFragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;

import app.storage.LocaleContextHelper;
import app.storage.MediaUtils;

import app.logging.AppLog;

public class UpdatesActivity extends AppCompatActivity {
	public static final String logTag = UpdatesActivity.class.getSimpleName();

	/**
	 * Read by UpdateAppService.currentActivity when the service was started with AUTO_UPDATE
	 * false, and by VersionCheckTask for its progress and "latest installed" dialogs; null until
	 * the first onCreate.
	 */
	@SuppressLint("StaticFieldLeak")
	public static AppCompatActivity updatesActivity;

	@Override
	protected void attachBaseContext(Context newBase) {
		String locale_tag = YTD.settings.getString("lang", "default");
		AppLog.info("Locale: " + locale_tag, logTag);

		if (!(locale_tag).equals("default")) {
			super.attachBaseContext(LocaleContextHelper.createLocalizedContext(newBase, locale_tag));
		} else {
			super.attachBaseContext(YTD.getAppContext());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.settings_cat_updates);

	    getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
	    
	    MediaUtils.applyTheme(this, false);
	    
	    getFragmentManager().beginTransaction().replace(android.R.id.content, new UpdatesFragment()).commit();
		
		MediaUtils.setupActivity(this);

		// Assigned last, after theming and the fragment transaction, so code that reads the field
		// finds a fully set-up activity.
		updatesActivity = this;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
}
