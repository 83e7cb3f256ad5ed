/*
 * Seventh filter button's handler: searches the query box text again, with this class's params
 * appended.
 */
package search;

import android.view.View;

class ThreeSixtyFilterListener implements View.OnClickListener {

    final SearchHistoryDb fragment;

    ThreeSixtyFilterListener(SearchHistoryDb fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        SearchHistoryDb.searchWithParams("&sp=EgQQAXgB");
    }
}
