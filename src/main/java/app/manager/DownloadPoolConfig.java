/*
 * Runs download chunks on fixed-size thread pools whose threads all end after ten idle seconds.
 * createExecutor builds each pool and records it in a weak, synchronized set. applyPoolSize later
 * walks a copy of that set, resizes every pool not yet shut down and drops the shut-down ones.
 */
package app.manager;

import app.logging.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The thread pool download chunks run on. Its threads end after a short idle time; the live pools
 * follow a change of the "downloads_pool_size" preference.
 */
public class DownloadPoolConfig extends ThreadPoolExecutor {
    static final String logTag = DownloadPoolConfig.class.getSimpleName();

    /**
     * Weak keys let a pool nobody references any more be collected without an explicit removal.
     */
    private static final Set<DownloadPoolConfig> pools = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<DownloadPoolConfig, Boolean>()));

    private DownloadPoolConfig(int threads, int chunks) {
        // Core and maximum are equal, so a pool never grows past threads. LinkedBlockingQueue
        // rejects a capacity below 1, hence the clamp. With 4 threads and 8 chunks, 12 tasks fit
        // at once, and the default handler throws RejectedExecutionException beyond that.
        super(threads, threads, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(Math.max(chunks, 1)));
        allowCoreThreadTimeOut(true);
    }

    /**
     * A pool of the given number of threads, queueing up to one download's chunks.
     */
    public static DownloadPoolConfig createExecutor(int threads, int chunks) {
        DownloadPoolConfig pool = new DownloadPoolConfig(Math.max(threads, 1), chunks);
        pools.add(pool);
        return pool;
    }

    /**
     * Gives every live pool newSize threads.
     */
    public static void applyPoolSize(int newSize, int oldSize) {
        if (newSize == oldSize || newSize < 1) {
            return;
        }
        List<DownloadPoolConfig> live;
        // A synchronized set must be locked while it is iterated. Copying it under the lock lets
        // the loop resize pools without holding that lock.
        synchronized (pools) {
            live = new ArrayList<>(pools);
        }
        for (DownloadPoolConfig pool : live) {
            if (pool.isShutdown()) {
                pools.remove(pool);
            } else if (newSize > oldSize) {
                pool.setMaximumPoolSize(newSize);
                pool.setCorePoolSize(newSize);
            } else {
                pool.setCorePoolSize(newSize);
                pool.setMaximumPoolSize(newSize);
            }
        }
        AppLog.debug("download pool size " + oldSize + " -> " + newSize + " on " + live.size() + " pools", logTag);
    }
}
