package search;

import android.view.View;

class FilterOptionAListener implements View.OnClickListener {

    final SearchHistoryDb fragment;

    FilterOptionAListener(SearchHistoryDb fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        SearchHistoryDb.searchWithParams("&sp=EgQIBRAB");
    }
}
