package search;

import android.view.View;

class FilterOptionCListener implements View.OnClickListener {

    final SearchHistoryDb fragment;

    FilterOptionCListener(SearchHistoryDb fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        SearchHistoryDb.searchWithParams("&sp=EgQQARgC");
    }
}
