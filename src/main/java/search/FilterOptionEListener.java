package search;

import android.view.View;

class FilterOptionEListener implements View.OnClickListener {

    final SearchHistoryDb fragment;

    FilterOptionEListener(SearchHistoryDb fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        SearchHistoryDb.searchWithParams("&sp=EgQQASAB");
    }
}
