/*
 * Clears the stored search history when its preference is clicked. On success it shows a
 * confirmation toast and recreates the activity. An empty history only produces a toast.
 */
package app.download;

import android.preference.Preference;
import android.widget.Toast;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;

import app.logging.AppLog;
import app.storage.MediaUtils;
import search.SearchHistoryDb;

class SearchHistoryClearListener implements Preference.OnPreferenceClickListener {
    final SettingsFragment fragment;

    SearchHistoryClearListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // With no SearchHistoryDb instance nothing happens, yet the click is still reported as
        // handled.
        if (SearchHistoryDb.instance != null) {
            // hasSearchHistory opens and closes the database on its own, so it is opened again
            // here for the clear.
            if (fragment.hasSearchHistory()) {
                SearchHistoryDb.instance.open();
                SearchHistoryDb.instance.clearAll();
                SearchHistoryDb.instance.close();
                AppLog.verbose("search history cleared", SettingsFragment.LOG_TAG);
                Toast.makeText(YTD.getAppContext(), YTD.getAppContext().getString(R.string.clear_search_history_ok), Toast.LENGTH_SHORT).show();
                // The activity is recreated only after a successful clear.
                MediaUtils.recreateActivity(fragment.getActivity());
            } else {
                // Reached when the history is empty; nothing is cleared and the
                // clear_search_history_no_joy text is shown.
                AppLog.verbose("search history database null", SettingsFragment.LOG_TAG);
                Toast.makeText(YTD.getAppContext(), YTD.getAppContext().getString(R.string.clear_search_history_no_joy), Toast.LENGTH_SHORT).show();
            }
        }
        return true;
    }
}
