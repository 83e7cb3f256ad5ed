/*
 * Handles the set-progress-bar broadcast: it shows AppState's dashboard progress bar as
 * indeterminate, or hides it, following a boolean extra. Any other action is ignored.
 */
package app.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

class ProgressBarReceiver extends BroadcastReceiver {
    final AppState owner;

    ProgressBarReceiver(AppState app) {
        this.owner = app;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("example.youtube.downloader.ACTION_SET_DASHBOARD_PROGRESS_BAR")) {
            // When the extra is missing, it defaults to true and the bar is shown.
            boolean visible = intent.getBooleanExtra("example.youtube.downloader.EXTRA_PROGRESS_BAR_VISIBLE", true);

            if (visible) {
                owner.dashboardProgressBar.setVisibility(View.VISIBLE);
                owner.dashboardProgressBar.setIndeterminate(true);
            } else {
                // Turns off indeterminate mode before hiding, so the bar does not keep animating
                // while it is gone.
                owner.dashboardProgressBar.setIndeterminate(false);
                owner.dashboardProgressBar.setVisibility(View.GONE);
            }
        }
    }
}
