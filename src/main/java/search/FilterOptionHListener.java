package search;

import android.view.View;

class FilterOptionHListener implements View.OnClickListener {

    final SearchHistoryDb fragment;

    FilterOptionHListener(SearchHistoryDb fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        SearchHistoryDb.searchWithParams("&sp=EgQQATAB");
    }
}
