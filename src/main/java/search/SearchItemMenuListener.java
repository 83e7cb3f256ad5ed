/*
 * Acts on the entry chosen in the long-press dialog, where which is the entry's index in the
 * dialog's string array.
 */
package search;

import android.content.DialogInterface;

import app.data.SearchResult;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;
import caldalio.youtube.downloader._MainActivity;

import app.storage.MediaUtils;

class SearchItemMenuListener implements DialogInterface.OnClickListener {

    final SearchResult item;
    final SearchItemLongClickListener owner;

    SearchItemMenuListener(SearchItemLongClickListener owner, SearchResult item){
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Index 0 searches again with a fixed filter and the item's title, 1 shares the title and
        // URL, and 2 copies the URL and shows the copied message; any other index does nothing.
        switch (which) {
            case 0: SearchHistoryDb.searchWithParamsAndTitle("&sp=EgIQAQ", true, item.getTitle());
                break;
            case 1: MediaUtils.shareLink(item.getTitle(), item.getUrl(), _MainActivity.mainActivity);
                break;
            case 2: MediaUtils.copyLink(item.getUrl(), YTD.getAppContext().getString(R.string.link_copied));
                break;
        }
    }
}
