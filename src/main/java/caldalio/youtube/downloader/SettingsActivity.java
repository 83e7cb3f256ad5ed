/*
 * Shows the settings screen. attachBaseContext picks a localized or application context from the
 * "lang" preference before the activity exists. onCreate then themes the window, seeds the
 * preference defaults and places SettingsFragment in the content area. The action bar's home item
 * closes the screen.
 */
package caldalio.youtube.downloader;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import app.download.SettingsFragment;
import app.logging.AppLog;
import app.storage.LocaleContextHelper;
import app.storage.MediaUtils;

/**
 * Hosts the settings screen (app.download.SettingsFragment).
 */
public class SettingsActivity extends AppCompatActivity {
	public static final String logTag = SettingsActivity.class.getSimpleName();

	// the chosen download folder's path, or the chooser summary while none is chosen
	public static String chosenFolder;

	/**
	 * Any "lang" value except "default" gives this screen a context localized to that tag.
	 * Otherwise the application context is used in place of newBase.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		// This reads YTD.settings, which the application opens in its onCreate; that always runs
		// before any activity is attached. An unset "lang" reads as "default".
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
		setTitle(R.string.menu_settings);

		// requestFeature has to come before any content is added, so it precedes the fragment
		// transaction.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

		MediaUtils.applyTheme(this, false);

		// With readAgain false, the XML defaults are written only the first time, so values the
		// user has already chosen are kept.
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);
		// The fragment replaces android.R.id.content, so this activity needs no layout of its own.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();

		// commit() is asynchronous, so the fragment may not be attached yet when setupActivity
		// runs.
		MediaUtils.setupActivity(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
