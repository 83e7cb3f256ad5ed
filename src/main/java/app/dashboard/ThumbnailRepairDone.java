/*
 * Runs on the handler's thread once a thumbnail repair finishes, passing the repair task's file,
 * thumbnail and index back to its view holder to load.
 */
package app.dashboard;

import app.logging.AppLog;

class ThumbnailRepairDone implements Runnable
{
    final ThumbnailRepairTask task;

    ThumbnailRepairDone(ThumbnailRepairTask task)
    {
        this.task = task;
    }

    @Override
    public void run()
    {
        AppLog.verbose("Thumbnail repair COMPLETE", DashboardAdapter.TAG);
        task.viewHolder.loadThumbnail(task.file, task.thumbnail, task.index);
    }
}
