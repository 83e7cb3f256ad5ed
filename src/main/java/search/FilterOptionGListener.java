package search;

import android.view.View;

class FilterOptionGListener implements View.OnClickListener {

    final SearchHistoryDb fragment;

    FilterOptionGListener(SearchHistoryDb fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        SearchHistoryDb.searchWithParams("&sp=EgQQAXgB");
    }
}
