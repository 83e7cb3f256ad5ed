/*
 * Reruns the search with a fixed filter parameter when the UI state is 11, which SearchTask sets
 * once a search ends or is cancelled; in any other state it cancels the running search task
 * instead.
 */
package search;

import android.view.MenuItem;

public class FilterMenuItemClickListener implements MenuItem.OnMenuItemClickListener {

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        if (SearchHistoryDb.state == 11) SearchHistoryDb.searchWithParams("&sp=EgIQAQ");
        else SearchHistoryDb.searchTask.cancel(true);
        return true;
    }
}
