/*
 * Second filter button's handler: passes its fixed params to searchWithParams, which searches the
 * query box text.
 */
package search;

import android.view.View;

class ShortFilterListener implements View.OnClickListener {

    final SearchHistoryDb fragment;

    ShortFilterListener(SearchHistoryDb fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        SearchHistoryDb.searchWithParams("&sp=EgQQARgB");
    }
}
