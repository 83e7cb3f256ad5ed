/*
 * Handles the fifth filter button: the query box text is searched again with this class's params
 * string.
 */
package search;

import android.view.View;

class HdFilterListener implements View.OnClickListener {

    final SearchHistoryDb fragment;

    HdFilterListener(SearchHistoryDb fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        SearchHistoryDb.searchWithParams("&sp=EgQQASAB");
    }
}
