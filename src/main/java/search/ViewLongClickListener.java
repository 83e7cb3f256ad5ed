/*
 * Forwards a row's long press to the adapter's current long-click callback, with the holder's
 * adapter position at press time.
 */
package search;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/* Hands a long press on a result row to the adapter's long-click callback */

class ViewLongClickListener implements View.OnLongClickListener {

    final SearchAdapter adapter;
    final RecyclerView.ViewHolder viewHolder;

    ViewLongClickListener(SearchAdapter adapter, RecyclerView.ViewHolder viewHolder) {
        this.adapter = adapter;
        this.viewHolder = viewHolder;
    }

    @Override
    public boolean onLongClick(View view) {
        // Without a callback the press is not consumed, so the view's default long-press handling
        // still runs.
        if (adapter.longClickListener == null) return false;
        adapter.longClickListener.onItemLongClick(viewHolder.getAdapterPosition());
        return true;
    }
}
