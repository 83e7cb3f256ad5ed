/*
 * Click handler for the backup tool button: logs the click, then asks the shared AppState to start
 * tool 100.
 */
package app.dashboard;

import android.view.View;

import app.logging.AppLog;

class BackupClickListener implements View.OnClickListener {
    final AppState owner;

    BackupClickListener(AppState app) {
        this.owner = app;
    }

    @Override
    public void onClick(View v) {
        AppLog.debug("backup tool clicked", AppState.LOG_TAG);

        owner.startTool(100);
    }
}
