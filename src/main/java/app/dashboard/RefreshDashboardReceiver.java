/*
 * On the refresh-dashboard broadcast, asks AppState to refresh the dashboard from its current
 * source; other actions are ignored.
 */
package app.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class RefreshDashboardReceiver extends BroadcastReceiver {
    final AppState owner;

    RefreshDashboardReceiver(AppState app) {
        this.owner = app;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("example.youtube.downloader.ACTION_REFRESH_DASHBOARD")) {
            // When the extra is missing, it defaults to false, giving a soft refresh.
            boolean hard = intent.getBooleanExtra("example.youtube.downloader.EXTRA_HARD_REFRESH", false);

            owner.refreshDashboard(owner.dashboardSource, hard);
        }
    }
}
