/*
 * Handles the fourth filter button by searching the current query box text with its own fixed
 * params suffix.
 */
package search;

import android.view.View;

class FourKFilterListener implements View.OnClickListener {

    final SearchHistoryDb fragment;

    FourKFilterListener(SearchHistoryDb fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        SearchHistoryDb.searchWithParams("&sp=EgQQAXAB");
    }
}
