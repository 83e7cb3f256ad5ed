/*
 * First filter button's handler, searching the query box text with the fixed params string below
 * appended.
 */
package search;

import android.view.View;

class ThisYearFilterListener implements View.OnClickListener {

    final SearchHistoryDb fragment;

    ThisYearFilterListener(SearchHistoryDb fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        SearchHistoryDb.searchWithParams("&sp=EgQIBRAB");
    }
}
