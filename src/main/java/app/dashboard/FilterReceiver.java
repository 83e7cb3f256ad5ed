/*
 * Broadcast receiver that applies the dashboard filter on owner when it receives the
 * ACTION_SPAWN_DASHBOARD_FILTER action, and ignores any other action.
 */
package app.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class FilterReceiver extends BroadcastReceiver {

    final AppState owner;

    FilterReceiver(AppState owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("example.youtube.downloader.ACTION_SPAWN_DASHBOARD_FILTER")) {
            owner.applyFilter();
        }
    }
}
