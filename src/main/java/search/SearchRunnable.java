/*
 * Runnable that only resets the search state through SearchHistoryDb.resetSearch.
 */
package search;

class SearchRunnable implements Runnable {
    @Override
    public void run() {
        SearchHistoryDb.resetSearch();
    }
}
