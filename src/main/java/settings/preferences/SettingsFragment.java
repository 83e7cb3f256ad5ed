package settings.preferences;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;

import app.storage.MediaUtils;

/**
 * The About screen: changelog, credits, licence agreement, licenses, share and translators entries,
 * each handled by its click listener.
 */
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.about);

        findPreference("changelog").setOnPreferenceClickListener(new ChangelogClickListener(this));
        findPreference("credits").setOnPreferenceClickListener(new CreditsClickListener(this));
        findPreference("eula").setOnPreferenceClickListener(new EulaClickListener(this));
        findPreference("licenses").setOnPreferenceClickListener(new LicensesClickListener(this));
        findPreference("share").setOnPreferenceClickListener(new ShareClickListener(this));
        findPreference("translators").setOnPreferenceClickListener(new TranslatorsClickListener(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Paints the list background with the current theme color.
        view.setBackgroundColor(ContextCompat.getColor(YTD.getAppContext(), MediaUtils.getBackgroundColorRes()));
        return view;
    }
}
