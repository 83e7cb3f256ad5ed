/*
 * Eighth filter button's click handler: reruns the search on the query box text with this class's
 * fixed params string appended.
 */
package search;

import android.view.View;

class CreativeCommonsFilterListener implements View.OnClickListener {

    final SearchHistoryDb fragment;

    CreativeCommonsFilterListener(SearchHistoryDb fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        SearchHistoryDb.searchWithParams("&sp=EgQQATAB");
    }
}
