/*
 * RecyclerView adapter that shows DownloadItem rows through DashboardViewHolder and passes row
 * clicks and long clicks, as adapter positions, to listeners set from outside. Progress and status
 * updates arrive by download id. The id is matched to a row by linear search, the item is updated,
 * and the visible holder's progress bar is redrawn at most once per 150 ms across all rows.
 * Filtering is delegated to an ItemFilter that is created on first request and bound to this
 * adapter.
 */
package app.dashboard;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.logging.AppLog;
import app.storage.MediaUtils;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;

import java.util.ArrayList;
import java.util.List;

public class DashboardAdapter extends RecyclerView.Adapter implements Filterable {
    private final RecyclerView recyclerView;
    /**
     * Rows currently shown; clearItems empties this list while holding lock.
     */
    List<DownloadItem> items;
    final Object lock = new Object();
    ArrayList<DownloadItem> itemList;
    private Filter filter;
    /**
     * Time of the last progress redraw, shared by all rows, so one row's redraw can suppress
     * another row's update inside the 150 ms window.
     */
    private long lastUpdateTime = 0;

    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    static final String TAG = "j";

    /**
     * Compares ids as strings: the numeric id goes through String.valueOf and is matched against
     * each item's getId. Returns -1 and logs a warning when no row matches; callers then skip the
     * update.
     */
    private int findPosition(long id) {
        for (int i = 0; i < items.size(); i++) {
            DownloadItem item = items.get(i);
            if (item.getId().equals(String.valueOf(id))) {
                return i;
            }
        }
        AppLog.warn("Could not find position for id: " + id, TAG);
        return -1;
    }

    /**
     * Returns -1 when the total is zero, which refreshProgressBar shows as an indeterminate bar.
     * Otherwise returns the integer percentage capped at 100, multiplying before dividing to keep
     * precision. Example: 750 of 1000 bytes gives 75, and 1200 of 1000 gives 100.
     */
    static int calculatePercent(long downloaded, long total) {
        if (total == 0L) {
            return -1;
        }
        return Math.min((int) (downloaded * 100 / total), 100);
    }

    public DashboardAdapter(List<DownloadItem> items, RecyclerView recyclerView) {
        this.items = items;
        this.recyclerView = recyclerView;
    }

    private void handleClick(RecyclerView.ViewHolder holder, View v) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(holder.getAdapterPosition());
        }
    }

    private boolean handleLongClick(RecyclerView.ViewHolder holder, View v) {
        if (itemLongClickListener != null) {
            itemLongClickListener.onItemLongClick(holder.getAdapterPosition());
        }
        // Always reports the long click as consumed, even with no listener set, so no ordinary
        // click fires after it.
        return true;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void clearItems() {
        synchronized (this.lock) {
            this.items.clear();
            this.notifyDataSetChanged();
        }
    }

    public DownloadItem getItem(int index) {
        return this.items.get(index);
    }

    public boolean isEmpty() {
        return this.items.isEmpty();
    }

    @Override
    public DashboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_dashboard_list_item, parent, false);
        return new DashboardViewHolder(view);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    /**
     * Stores the given progress as the downloaded value and passes it straight through as the
     * percentage, unlike updateStatus, which derives the percentage from bytes.
     */
    public void updateProgress(long id, int progress) {
        int position = findPosition(id);
        if (position != -1) {
            DownloadItem item = this.items.get(position);
            item.setDownloaded(progress);
            refreshProgressBar(position, progress);
        }
    }

    public void updateStatus(long id, long downloaded, long speed, long eta) {
        int position = findPosition(id);
        if (position != -1) {
            DownloadItem item = this.items.get(position);
            item.setDownloaded(downloaded);
            item.setSpeed(speed);
            item.setEta(eta);

            long total = item.getTotalBytes();
            // Example: 500 of 2000 bytes sends 25; an unknown total of 0 sends -1.
            refreshProgressBar(position, calculatePercent(downloaded, total));
        }
    }

    /**
     * Calls that arrive within 150 ms of the previous redraw are dropped, not queued, so the last
     * update of a burst may not show until a later call. A row scrolled off screen has no holder;
     * this is logged and still restarts the window. A percentage of 100 or more hides the bar, 0
     * or less (including -1) shows it indeterminate, and anything in between draws it determinate.
     */
    public void refreshProgressBar(int position, int percentage) {
        long now = System.currentTimeMillis();
        // Throttle UI updates to one every 150 ms
        if (now - lastUpdateTime < 150) return;

        DashboardViewHolder holder = (DashboardViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            AppLog.warn("Could not find view holder for position: " + position, TAG);
            lastUpdateTime = now;
            return;
        }

        holder.progressBar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(YTD.getAppContext(), MediaUtils.getAccentColor())));

        if (percentage >= 100) {
            holder.progressBar.setVisibility(View.GONE);
        } else if (percentage <= 0) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setIndeterminate(true);
        } else {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setIndeterminate(false);
            holder.progressBar.setProgress(percentage);
        }
        // Rebinding refreshes the row's text; bind hides the bar again when the item is not in
        // progress.
        holder.bind(this.items.get(position));

        lastUpdateTime = now;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ItemFilter(this);
        }
        return filter;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so a row's id changes whenever rows are inserted or removed before
        // it.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof DashboardViewHolder) {
            ((DashboardViewHolder) holder).bind(this.items.get(position));
            // Listeners are attached again on every bind and read the holder's adapter position
            // when clicked, not the position passed in here.
            holder.itemView.setOnClickListener(v -> handleClick(holder, v));
            holder.itemView.setOnLongClickListener(v -> handleLongClick(holder, v));
        }
    }
}
