package app.ffmpeg;

import android.os.Handler;
import android.os.HandlerThread;

import app.dashboard.AppState;
import app.logging.AppLog;

/**
 * The queue of the FFmpeg jobs that follow a download (YTD.taskQueue). The jobs run one after
 * another on a thread with a Looper; AppState.processing is set while one runs, and its completion
 * callback clears it. A job waits as well while a dashboard FFmpeg job holds the flag.
 */
public class TaskQueue {
    static final String TAG = "TaskQueue";
    private static final long POLL_MS = 50;

    private final Handler handler;

    public TaskQueue() {
        HandlerThread thread = new HandlerThread("ffmpeg-task-queue");
        thread.setDaemon(true);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void enqueue(Runnable job) {
        handler.post(() -> {
            try {
                waitForIdle();
                AppState.processing = true;
                AppLog.debug("starting " + job.getClass().getSimpleName(), TAG);
                job.run();
                waitForIdle();
            } catch (InterruptedException e) {
                AppLog.warn("task queue interrupted", TAG);
                Thread.currentThread().interrupt();
            }
        });
    }

    private static void waitForIdle() throws InterruptedException {
        while (AppState.processing) {
            Thread.sleep(POLL_MS);
        }
    }
}
