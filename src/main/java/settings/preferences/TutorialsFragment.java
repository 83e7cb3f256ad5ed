package settings.preferences;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import app.storage.MediaUtils;
import app.storage.PopUpDialog;
import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;

/**
 * A preference screen with a single entry that opens a list of tutorials. Each show method below
 * displays one tutorial as a simple dialog.
 */
public class TutorialsFragment extends PreferenceFragment {

    private Preference tutorialsPreference;

    /**
     * TutorialChoiceListener calls this and the three methods below according to the list position
     * picked.
     */
    final void showDashboardTutorial() {
        PopUpDialog.create().showSimpleDialog(
                getString(R.string.tutorial_dashboard_title),
                getString(R.string.tutorial_dashboard_text),
                0,
                getActivity(),
                true);
    }

    final void showShareTutorial() {
        PopUpDialog.create().showSimpleDialog(
                getString(R.string.tutorial_share_title),
                getString(R.string.tutorial_share_text),
                0,
                getActivity(),
                true);
    }

    final void showSearchTutorial() {
        PopUpDialog.create().showSimpleDialog(
                getString(R.string.tutorial_search_title),
                getString(R.string.tutorial_search_text),
                0,
                getActivity(),
                true);
    }

    final void showSshTutorial() {
        PopUpDialog.create().showSimpleDialog(
                getString(R.string.tutorial_ssh_title),
                getString(R.string.tutorial_ssh_text),
                0,
                getActivity(),
                true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.tutorials);

        // The key must exist in the tutorials XML, or findPreference returns null and the next
        // line throws NullPointerException.
        tutorialsPreference = findPreference("tutorials_read");
        tutorialsPreference.setOnPreferenceClickListener(new TutorialsClickListener(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Paints the list background with the current theme color.
        view.setBackgroundColor(ContextCompat.getColor(YTD.getAppContext(), MediaUtils.getBackgroundColorRes()));
        return view;
    }
}
