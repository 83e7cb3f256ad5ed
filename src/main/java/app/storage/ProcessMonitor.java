/*
 * Holds one process-wide partial wake lock so the CPU keeps running during background work.
 * acquire() creates the lock on first use and (re)acquires it with a timeout, and reset() lets it
 * go. Both are synchronized on the class, so concurrent callers share the single static lock.
 */
package app.storage;

import android.content.Context;
import android.os.PowerManager;

import caldalio.youtube.downloader.YTD;

import app.logging.AppLog;

/**
 * Keeps the CPU awake (a partial wake lock) while finished downloads are joined and their FFmpeg
 * jobs run.
 */
public class ProcessMonitor {
    static final String logTag = ProcessMonitor.class.getSimpleName();

    private static PowerManager.WakeLock wakeLock;

    /** Held for at most this long, in case a job never reports its end. */
    private static final long TIMEOUT_MS = 30 * 60 * 1000L;

    public static synchronized void acquire() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) YTD.getAppContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ytd:process");
            // Because the lock is not reference-counted, one release() frees it no matter how many
            // times acquire() ran before.
            wakeLock.setReferenceCounted(false);
        }
        // The system drops the lock by itself after TIMEOUT_MS (30 minutes) if reset() is not
        // called first.
        wakeLock.acquire(TIMEOUT_MS);
        AppLog.debug("wake lock acquired", logTag);
    }

    /**
     * Releases the wake lock when one is held.
     */
    public static synchronized void reset() {
        // After the timeout has fired, isHeld() is false, so this skips the release and the log
        // line.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            AppLog.debug("wake lock released", logTag);
        }
    }
}
