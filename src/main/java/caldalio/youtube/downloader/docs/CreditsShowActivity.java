/*
 * Shows the credits string by reusing the changelog layout and its TextView, with the app's theme
 * and background applied; the action bar's home item closes the screen.
 */
package caldalio.youtube.downloader.docs;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import caldalio.youtube.downloader.R;

import app.storage.MediaUtils;

/**
 * Shows the credits text, laid out like the changelog.
 */
public class CreditsShowActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_credits);

		// requestFeature must run before setContentView; once content exists it is too late.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

		MediaUtils.applyTheme(this, false);
		setContentView(R.layout.activity_changelog);
		// The background comes from the current theme's colour resource, matching the other
		// screens.
		findViewById(R.id.root_changelog).setBackgroundResource(MediaUtils.getBackgroundColorRes());

		MediaUtils.setupActivity(this);

		// The id is the changelog's, because the layout is shared.
		TextView credits = findViewById(R.id.changelog);
		credits.setText(R.string.credits);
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
