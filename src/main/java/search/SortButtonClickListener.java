/*
 * Click handler shared by the sort buttons: it notifies any sortListener first, stores the clicked
 * view's id as the fragment's sort type and in SEARCH_SORT_TYPE, applies that sort, and then
 * updates which buttons can be pressed.
 */
package search;

import android.view.View;
import android.widget.Button;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;

class SortButtonClickListener implements View.OnClickListener {

    final Button button;
    final View view;
    final SearchHistoryDb fragment;

    SortButtonClickListener(SearchHistoryDb fragment, Button button, View view) {
        this.fragment = fragment;
        this.button = button;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        if (SearchHistoryDb.sortListener != null) SearchHistoryDb.sortListener.onSortChanged();
        fragment.sortType = v.getId();
        YTD.settings.edit().putInt("SEARCH_SORT_TYPE", fragment.sortType).apply();
        fragment.applySort(fragment.sortType);

        // The button given at construction is greyed out and disabled unless the original-order
        // sort was chosen, in which case it stays pressable.
        if (fragment.sortType != R.id.button_sort_original) {
            button.setEnabled(false);
            button.setAlpha(0.25F);
        }

        for (int id : SearchHistoryDb.sortButtonIds) {
            if (id != fragment.sortType) {
                Button in_button = view.findViewById(id);
                // Publishing-date buttons are not re-enabled while publish dates are off, so they
                // keep their current state.
                if ((id == R.id.button_sort_by_publishing_asc
                        || id == R.id.button_sort_by_publishing_desc)
                        && !fragment.publishDates)
                    continue;
                in_button.setEnabled(true);
                in_button.setAlpha(1.0F);
            }
        }
    }
}
