/*
 * Click handler for the restore tool button: logs the click, then asks the shared AppState to
 * start tool 101.
 */
package app.dashboard;

import android.view.View;

import app.logging.AppLog;

class RestoreClickListener implements View.OnClickListener {
    final AppState owner;

    RestoreClickListener(AppState app) {
        this.owner = app;
    }

    @Override
    public void onClick(View v) {
        AppLog.debug("restore tool clicked", AppState.LOG_TAG);

        owner.startTool(101);
    }
}
