/*
 * Hides the soft keyboard and then asks SearchHistoryDb to reopen the search; the stored fragment
 * is never read.
 */
package search;

import android.view.View;

import caldalio.youtube.downloader._MainActivity;

class ReopenSearchClickListener implements View.OnClickListener {

    final SearchHistoryDb fragment;

    ReopenSearchClickListener(SearchHistoryDb fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        _MainActivity.hideKeyboard(350);
        SearchHistoryDb.reopenSearch();
    }
}
