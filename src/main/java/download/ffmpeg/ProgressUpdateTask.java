/*
 * Carries one task id and progress value from FFmpegProgressParser to the dashboard adapter on the
 * UI thread. A value of -1 means the total duration is not known yet.
 */
package download.ffmpeg;

import app.dashboard.AppState;

class ProgressUpdateTask implements Runnable {
    final long taskID;
    final int progress;

    ProgressUpdateTask(long taskID, int progress) {
        this.taskID = taskID;
        this.progress = progress;
    }

    @Override
    public void run() {
        AppState.adapter.updateProgress(taskID, progress);
    }

}
