/*
 * Third filter button's handler; searches the query box text through searchWithParams using its
 * own params suffix.
 */
package search;

import android.view.View;

class LongFilterListener implements View.OnClickListener {

    final SearchHistoryDb fragment;

    LongFilterListener(SearchHistoryDb fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        SearchHistoryDb.searchWithParams("&sp=EgQQARgC");
    }
}
