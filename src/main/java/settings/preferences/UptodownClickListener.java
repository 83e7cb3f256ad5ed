package settings.preferences;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import caldalio.youtube.downloader.R;

class UptodownClickListener implements Preference.OnPreferenceClickListener {

    final UpdatesFragment fragment;

    UptodownClickListener(UpdatesFragment updatesFragment) {
        fragment = updatesFragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The summary string doubles as the URL. The fragment starts the intent and handles the
        // case where no app is found.
        String url = fragment.getActivity().getString(R.string.uptodown_summary);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        fragment.openExternalIntent(intent);
        return true;
    }
}
