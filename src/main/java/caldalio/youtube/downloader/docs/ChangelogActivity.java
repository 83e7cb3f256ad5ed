/*
 * Shows the changelog screen: it themes the window, inflates the changelog layout, fills its text
 * view with the "what's new" text followed by the full changelog, and sends the home button to the
 * parent activity.
 */
package caldalio.youtube.downloader.docs;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import caldalio.youtube.downloader.R;

import app.storage.MediaUtils;

public class ChangelogActivity extends AppCompatActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The action bar feature must be requested before setContentView adds content; requesting
		// it later makes the framework throw.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
	    getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
	    
	    MediaUtils.applyTheme(this, false);
		setContentView(R.layout.activity_changelog);

		findViewById(R.id.root_changelog).setBackgroundResource(MediaUtils.getBackgroundColorRes());

		MediaUtils.setupActivity(this);

		TextView changelog = findViewById(R.id.changelog);

		// The two resources are joined by a single newline, so the full changelog starts on the
		// line right after the last "what's new" line.
		String mLog = getString(R.string.whats_new_log).concat("\n").concat(getString(R.string.changelog));
		changelog.setText(mLog);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up navigation goes to the parent activity declared for this screen rather than
				// just finishing.
				NavUtils.navigateUpFromSameTask(this);
				return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
}
