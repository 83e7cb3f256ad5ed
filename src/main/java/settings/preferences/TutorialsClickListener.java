package settings.preferences;

import android.app.AlertDialog;
import android.preference.Preference;

import app.storage.MediaUtils;
import caldalio.youtube.downloader.R;

class TutorialsClickListener implements Preference.OnPreferenceClickListener {

    final TutorialsFragment fragment;

    TutorialsClickListener(TutorialsFragment tutorialsFragment) {
        fragment = tutorialsFragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Builds a list dialog of tutorial titles; MediaUtils shows it.
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(R.string.tutorials_read_title);
        // The choice listener reaches the fragment's show methods through this listener.
        builder.setItems(R.array.tutorials_read_entries, new TutorialChoiceListener(TutorialsClickListener.this));
        MediaUtils.showBuilder(fragment.getActivity(), builder);
        return true;
    }
}
