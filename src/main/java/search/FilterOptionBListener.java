package search;

import android.view.View;

class FilterOptionBListener implements View.OnClickListener {

    final SearchHistoryDb fragment;

    FilterOptionBListener(SearchHistoryDb fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        SearchHistoryDb.searchWithParams("&sp=EgQQARgB");
    }
}
