/*
 * Click handler for the import tool button: logs the click, then asks the shared AppState to start
 * tool 102.
 */
package app.dashboard;

import android.view.View;

import app.logging.AppLog;

class ImportClickListener implements View.OnClickListener {
    final AppState owner;

    ImportClickListener(AppState app) {
        this.owner = app;
    }

    @Override
    public void onClick(View v) {
        AppLog.debug("importFiles tool clicked", AppState.LOG_TAG);

        owner.startTool(102);
    }
}
