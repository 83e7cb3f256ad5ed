/*
 * Broadcast receiver that asks AppState to hide the dashboard filter bar when the hide-filter
 * action arrives; it ignores any other action.
 */
package app.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class HideFilterReceiver extends BroadcastReceiver {
    final AppState owner;
    HideFilterReceiver(AppState app) {
        this.owner = app;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("example.youtube.downloader.ACTION_HIDE_DASHBOARD_FILTER")) {
            owner.hideFilterBar();
        }
    }
}
