/*
 * Hosts the licenses preference fragment in a themed, localized activity. attachBaseContext runs
 * first and picks the base context from the saved "lang" setting. onCreate then applies the theme,
 * seeds preference defaults from the licenses XML and places the fragment over the whole content
 * area. The home button simply finishes, returning to the previous screen.
 */
package caldalio.youtube.downloader.docs;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;

import app.storage.LocaleContextHelper;
import app.storage.MediaUtils;

import about.LicensesFragment;

import app.logging.AppLog;

public class LicensesShowActivity extends AppCompatActivity {
	public static final String logTag = LicensesShowActivity.class.getSimpleName();

	@Override
	protected void attachBaseContext(Context newBase) {
		// "lang" holds a locale tag or the literal "default"; YTD.settings must already be loaded
		// when the activity is attached.
		String locale_tag = YTD.settings.getString("lang", "default");
		AppLog.info("Locale: " + locale_tag, logTag);

		if (!(locale_tag).equals("default")) {
			super.attachBaseContext(LocaleContextHelper.createLocalizedContext(newBase, locale_tag));
		} else {
			// With "default" the application context becomes the base in place of newBase, so the
			// activity follows the app-wide locale.
			super.attachBaseContext(YTD.getAppContext());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_activity_about);
		
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
	    getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
	    
	    MediaUtils.applyTheme(this, false);
	    
		// With readAgain false, the XML defaults are written only the first time, so values
		// already saved are not overwritten.
		PreferenceManager.setDefaultValues(this, R.xml.licenses, false);
		getFragmentManager().beginTransaction().replace(android.R.id.content, new LicensesFragment()).commit();

		MediaUtils.setupActivity(this);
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
