/*
 * Background publish-date lookup for the shown results: each URL's page is fetched in order, its
 * date is posted to the main thread where matching adapter rows are updated, and on normal
 * completion the open sort dialog's date buttons are switched on.
 */
package search;

import android.os.AsyncTask;
import android.view.View;

import app.data.SearchResult;
import app.logging.AppLog;
import app.storage.ContentFetcher;
import app.storage.MediaUtils;

import caldalio.youtube.downloader.R;

/* Fetches each result's watch page for its publish date, then enables the date sort buttons */

public class PublishDatesTask extends AsyncTask<String, String, Void> {
    final SearchHistoryDb fragment;

    public PublishDatesTask(SearchHistoryDb fragment) {
        this.fragment = fragment;
    }

    @Override
    protected Void doInBackground(String... urls) {
        ContentFetcher fetcher = new ContentFetcher();
        for (String url : urls) {
            // A cancelled task stops before the next fetch; AsyncTask then skips onPostExecute.
            if (isCancelled()) break;
            // Takes the first capture group: the quoted value following the publishDate key in the
            // page text.
            String date = MediaUtils.extractGroup(fetcher.fetch(url), "\"publishDate\":\"([^\"]+)\"", 1);
            publishProgress(url, date);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... urlAndDate) {
        // Scans every row, so each row with this URL gets the date.
        for (int i = 0; i < SearchHistoryDb.searchAdapter.getItemCount(); i++) {
            SearchResult item = SearchHistoryDb.searchAdapter.getItem(i);
            if (item.getUrl().equals(urlAndDate[0])) {
                item.setPublishedDate(urlAndDate[1]);
                SearchHistoryDb.searchAdapter.notifyItemChanged(i);
            }
        }
    }

    @Override
    protected void onPostExecute(Void unused) {
        AppLog.debug("publish dates done", SearchHistoryDb.logTag);
        View sortView = fragment.sortView;
        if (sortView == null) return;
        for (int id : new int[]{R.id.button_sort_by_publishing_asc, R.id.button_sort_by_publishing_desc}) {
            // The button of the current sort stays disabled, as showSortDialog leaves it.
            if (id == fragment.sortType) continue;
            sortView.findViewById(id).setEnabled(true);
            sortView.findViewById(id).setAlpha(1.0F);
        }
    }
}
