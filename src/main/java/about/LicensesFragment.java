/*
 * A preference screen that lists the licenses loaded from an XML resource. Its list view is
 * painted with the background color MediaUtils picks for the current theme.
 */
package about;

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
 * The licenses of the libraries the app uses.
 */
public class LicensesFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The entries are loaded here, before the superclass builds the list in onCreateView and
        // binds them to it.
        addPreferencesFromResource(R.xml.licenses);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass creates the list view. Only its background is changed afterwards.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Paints the list background with the current theme color.
        view.setBackgroundColor(ContextCompat.getColor(YTD.getAppContext(), MediaUtils.getBackgroundColorRes()));
        return view;
    }
}
