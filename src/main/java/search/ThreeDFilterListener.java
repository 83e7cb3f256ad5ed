/*
 * Sixth filter button's handler; the current query box text is searched with its own params
 * suffix.
 */
package search;

import android.view.View;

class ThreeDFilterListener implements View.OnClickListener {

    final SearchHistoryDb fragment;

    ThreeDFilterListener(SearchHistoryDb fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        SearchHistoryDb.searchWithParams("&sp=EgQQATgB");
    }
}
