/*
 * Single-method callback taking the position of the long-clicked row.
 */
package app.dashboard;

/**
 * Called by DashboardAdapter when a dashboard row is long-clicked.
 */
public interface OnItemLongClickListener {
    void onItemLongClick(int position);
}
