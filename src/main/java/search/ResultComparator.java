/*
 * Orders SearchResult items for the sort buttons: the button id given at construction picks both
 * the key and the direction, and compare casts its arguments and delegates to compareItems. The
 * original order is kept as a snapshot of the list passed in, so it can be restored after other
 * sorts have rearranged the live list.
 */
package search;

import app.data.SearchResult;

import caldalio.youtube.downloader.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ResultComparator implements Comparator {
    int sortOption;
    List originalOrder;

    public ResultComparator (List searchResults, int sortOption) {
        this.sortOption = sortOption;
        // Copied here so that later sorts of the source list do not move the positions used by the
        // original-order sort.
        originalOrder = new ArrayList(searchResults);
    }

    public int compareItems(SearchResult o1, SearchResult o2) {
        if (sortOption == R.id.button_sort_by_name_asc) {
            return o1.getTitle().compareToIgnoreCase(o2.getTitle());
        }
        else if (sortOption == R.id.button_sort_by_name_desc) {
            return o2.getTitle().compareToIgnoreCase(o1.getTitle());
        }
        else if (sortOption == R.id.button_sort_by_publishing_asc) {
            return o1.getPublishedDate().compareTo(o2.getPublishedDate());
        }
        else if (sortOption == R.id.button_sort_by_publishing_desc) {
            return o2.getPublishedDate().compareTo(o1.getPublishedDate());
        }
        else if (sortOption == R.id.button_sort_by_duration_asc) {
            int dur1, dur2;
            try {
                dur1 = o1.getDurationSeconds();
                dur2 = o2.getDurationSeconds();
            } catch (NumberFormatException e) {
                // If either duration fails to parse, the pair compares as equal.
                return 0;
            }
            return Integer.compare(dur1, dur2);
        }
        else if (sortOption == R.id.button_sort_by_duration_desc) {
            int dur1, dur2;
            try {
                dur1 = o1.getDurationSeconds();
                dur2 = o2.getDurationSeconds();
            } catch (NumberFormatException e) {
                return 0;
            }
            return Integer.compare(dur2, dur1);
        }
        else if (sortOption == R.id.button_sort_original) {
            // indexOf uses equals and returns the first match, so equal items share a position,
            // and an item missing from the snapshot gets -1 and sorts first.
            int aPos = originalOrder.indexOf(o1);
            int bPos = originalOrder.indexOf(o2);
            return Integer.compare(aPos, bPos);
        }
        // An unknown sort id treats every pair as equal.
        return 0;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareItems((SearchResult) o1, (SearchResult) o2);
    }
}
