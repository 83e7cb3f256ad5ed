package search;

import android.view.View;

class FilterOptionDListener implements View.OnClickListener {

    final SearchHistoryDb fragment;

    FilterOptionDListener(SearchHistoryDb fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        SearchHistoryDb.searchWithParams("&sp=EgQQAXAB");
    }
}
