/*
 * Handles a long press on a search result: for video rows it builds a dialog titled with the row's
 * title, whose entries come from a string array and are handled by a SearchItemMenuListener
 * holding the same item; header rows get no dialog.
 */
package search;

import android.app.AlertDialog;

import app.data.SearchResult;

import caldalio.youtube.downloader.R;

import app.storage.MediaUtils;

class SearchItemLongClickListener implements ItemLongClickCallback {

    final SearchHistoryDb fragment;

    SearchItemLongClickListener(SearchHistoryDb fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemLongClick(int position) {
        SearchResult item = SearchHistoryDb.searchAdapter.getItem(position);

        if (!item.isHeader()) {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(fragment.getActivity());

            builder.setTitle(item.getTitle());
            builder.setItems(R.array.search_long_click_entries, new SearchItemMenuListener(this, item));

            MediaUtils.showBuilder(fragment.requireActivity(), builder);
        }
    }
}
