/*
 * Refreshes the dashboard list at a position between AppState's beginRefresh and endRefresh calls.
 * A hard refresh first replaces the shared static adapter with a new one over the same items and
 * attaches the click listeners again, since a new adapter starts with none. Afterwards the last
 * row is reported as inserted, the stats are updated and the options menu is rebuilt.
 */
package app.dashboard;

import caldalio.youtube.downloader._MainActivity;

class RefreshRunnable implements Runnable {
    final AppState owner;
    final boolean hardRefresh;
    final int position;

    RefreshRunnable(AppState app, boolean hard, int pos) {
        this.owner = app;
        this.hardRefresh = hard;
        this.position = pos;
    }

    @Override
    public void run() {
        owner.beginRefresh();

        if (hardRefresh) {
            AppState.adapter = new DashboardAdapter(owner.items, owner.recyclerView);
            owner.recyclerView.setAdapter(AppState.adapter);
            AppState.adapter.setOnItemClickListener(owner.itemClickListener);
            AppState.adapter.setOnItemLongClickListener(owner.itemLongClickListener);
        }

        owner.updateListAt(position);
        owner.endRefresh();

        AppState.adapter.notifyItemInserted(owner.items.size() - 1);

        owner.updateStats();
        _MainActivity.mainActivity.invalidateOptionsMenu();
    }
}
