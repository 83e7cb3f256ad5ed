/*
 * Click handler for the clear-dashboard tool button: logs the click, then asks the shared AppState
 * to start tool 103.
 */
package app.dashboard;

import android.view.View;

import app.logging.AppLog;

class ClearDashboardClickListener implements View.OnClickListener {
    final AppState owner;

    ClearDashboardClickListener(AppState app) {
        this.owner = app;
    }

    @Override
    public void onClick(View v) {
        AppLog.debug("clearDashboard tool clicked", AppState.LOG_TAG);

        owner.startTool(103);
    }
}
