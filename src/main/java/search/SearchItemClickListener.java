/*
 * Handles a tap on a search result: header rows are ignored, while a video row stops the running
 * search and any running formats scrape, then hands the row's URL and title to FormatsFragment in
 * a Bundle and scrolls the main activity to page 1. The storage permission check runs before
 * anything else.
 */
package search;

import android.os.AsyncTask;
import android.os.Bundle;

import app.formats.FormatsFragment;
import app.logging.AppLog;
import app.storage.StoragePermission;

import caldalio.youtube.downloader._MainActivity;

class SearchItemClickListener implements ItemClickCallback {

    final SearchHistoryDb fragment;

    SearchItemClickListener(SearchHistoryDb fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(int position) {
        // filter separators
        if (!SearchHistoryDb.searchAdapter.getItem(position).isHeader()) {

            StoragePermission.checkStoragePermission(_MainActivity.mainActivity);

            // If search is running, cancel it
            SearchHistoryDb.searchTask.cancel(true);

            // A scrape is cancelled only when one exists and is still running, so a finished or
            // pending task is left alone.
            if (FormatsFragment.scrapeTask != null &&
                    FormatsFragment.scrapeTask.getStatus() == AsyncTask.Status.RUNNING) {
                AppLog.info("Canceling running formats scrape", SearchHistoryDb.logTag);
                FormatsFragment.scrapeTask.cancel(true);
            }

            Bundle args = new Bundle();
            // Category -1 and both mode flags set to false go along with the row's URL and title
            // as the scrape arguments.
            args.putInt("caldalio.youtube.downloader.EXTRA_SCRAPE_CATEGORY", -1);
            args.putString("caldalio.youtube.downloader.EXTRA_SEARCH_URL", SearchHistoryDb.searchAdapter.getItem(position).getUrl());
            args.putString("caldalio.youtube.downloader.EXTRA_SEARCH_TITLE", SearchHistoryDb.searchAdapter.getItem(position).getTitle());
            args.putBoolean("caldalio.youtube.downloader.EXTRA_AUTO_MODE_ENABLED", false);
            args.putBoolean("caldalio.youtube.downloader.EXTRA_RESTART_MODE_ENABLED", false);
            FormatsFragment.getInstance().scrapeFormats(args);


            _MainActivity.scrollToPage(1, 250);
        }
    }
}
