/*
 * Backs the search results list: it holds SearchResult rows, shelf headers included, in memory and
 * can save them to or clear a SearchResultStore. On construction the saved rows are restored only
 * when the SEARCH_DB_SAVED setting is on and the caller does not ask to ignore them. Each bound
 * row gets a click handler that reports the current adapter position to the registered
 * ItemClickCallback, and a ViewLongClickListener built from this adapter and the holder.
 */
package search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.data.SearchResult;
import app.data.SearchResultStore;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;

import app.logging.AppLog;

import java.util.ArrayList;
import java.util.List;

/* The adapter that handles the search results list */

public class SearchAdapter extends RecyclerView.Adapter {
    private static final String logTag = "h";

    public Context context;

    private final List items;
    private final SearchResultStore database;

    public boolean ignoreSaved;

    private ItemClickCallback itemClickListener;
    ItemLongClickCallback longClickListener;

    /**
     * Reads the position at click time rather than the index given at bind time, so a row moved
     * since binding reports where it is now; with no callback set, the click is dropped.
     */
    private void onViewClick(final RecyclerView.ViewHolder viewHolder, View view) {
        if (itemClickListener != null) itemClickListener.onItemClick(viewHolder.getAdapterPosition());
    }

    // region Constructor

    public SearchAdapter(Context context, boolean ignoreSaved) {
        this.context = context;

        this.ignoreSaved = ignoreSaved;
        database = new SearchResultStore();
        // The store is always loaded, even when the branch below then discards what it returned.
        final List<SearchResult> loaded = database.load();

        if (YTD.settings.getBoolean("SEARCH_DB_SAVED", false) && !ignoreSaved) {
            // Load the items into the list
            AppLog.debug("SEARCH_DB_SAVED: true", logTag);
            items = new ArrayList<>(loaded);
        } else {
            AppLog.debug("SEARCH_DB_SAVED: false", logTag);
            items = new ArrayList<>();
        }
    }

    // endregion

    // region Methods

    public void addItem(SearchResult item) {
        items.add(item);
    }

    /**
     * Any failure of the store is swallowed and reported only as false.
     */
    public boolean saveItems() {
        try {
            database.save(items);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only the in-memory list is emptied; the store is untouched and no change notification is
     * sent.
     */
    public void clearItems() {
        items.clear();
    }

    public void clearDatabase() {
        database.clear();
    }

    public SearchResult getItem(int i) {
        return (SearchResult) items.get(i);
    }

    /**
     * Returns a new list of the non-header rows in list order, which is what the sort snapshot in
     * SearchTask is built from.
     */
    public List getVideoItems() {
        final List result = new ArrayList<>();

        for (SearchResult item : (List<SearchResult>) items) {
            if (!item.isHeader()) result.add(item);
        }

        return result;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    // endregion

    // region RecyclerView.Adapter methods

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_search_list_item, parent, false);
        return new SearchItemViewHolder(view);
    }

    public void setItemClickListener(ItemClickCallback itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItemLongClickListener(ItemLongClickCallback itemLongClickListener) {
        this.longClickListener = itemLongClickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i) {
        return getItem(i).getId();
    }

    @Override
    public int getItemViewType(int position) {
        // Headers report type 1 and videos 0, but onCreateViewHolder ignores the type and inflates
        // the same layout for both.
        return (((SearchResult) items.get(position)).isHeader() ? 1 : 0);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, final int i) {
        if (viewHolder instanceof SearchItemViewHolder) {
            final SearchResult item = (SearchResult) items.get(i);

            final SearchItemViewHolder itemViewHolder = (SearchItemViewHolder) viewHolder;
            itemViewHolder.bind(item);

            // Listeners are set again on every bind because holders are recycled across rows.
            viewHolder.itemView.setOnClickListener((view) -> onViewClick(viewHolder, view));
            viewHolder.itemView.setOnLongClickListener(new ViewLongClickListener(this, viewHolder));
        }
    }

    // endregion

}
