/*
 * Starts a LaunchTask for one download item when a dialog button is clicked, building a fresh task
 * for each click.
 */
package app.dashboard;

import android.content.DialogInterface;

class TaskLaunchListener implements DialogInterface.OnClickListener
{
    final AppState appState;
    final DownloadItem item;

    TaskLaunchListener(AppState appState, DownloadItem item)
    {
        this.appState = appState;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        LaunchTask task = new LaunchTask(appState);
        task.execute(item);
    }
}
