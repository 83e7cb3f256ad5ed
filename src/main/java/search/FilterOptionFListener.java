package search;

import android.view.View;

class FilterOptionFListener implements View.OnClickListener {

    final SearchHistoryDb fragment;

    FilterOptionFListener(SearchHistoryDb fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        SearchHistoryDb.searchWithParams("&sp=EgQQATgB");
    }
}
