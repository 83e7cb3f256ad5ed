/*
 * Makes the search button toggle: after hiding the keyboard it cancels while publish dates are on
 * and a PublishDatesTask exists that has not finished, and starts a new search in every other
 * case.
 */
package search;

import android.os.AsyncTask;
import android.view.View;

import caldalio.youtube.downloader._MainActivity;

class ToggleSearchClickListener implements View.OnClickListener {

    final SearchHistoryDb fragment;

    ToggleSearchClickListener(SearchHistoryDb fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        _MainActivity.hideKeyboard(350);
        if (fragment.publishDates && SearchHistoryDb.publishDatesTask != null && SearchHistoryDb.publishDatesTask.getStatus() != AsyncTask.Status.FINISHED)
            fragment.cancelSearch();
        else fragment.startSearch();
    }
}
