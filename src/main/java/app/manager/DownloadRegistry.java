/*
 * Maps each running download id to its chunk array in a concurrent map, which the notification
 * counter also reads.
 */
package app.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The running downloads: id -> its chunk tasks.
 */
public class DownloadRegistry {

    public static final Map<Long, DownloadChunk[]> chunkMap = new ConcurrentHashMap<>();

    public static void remove(long id) {
        chunkMap.remove(id);
    }
}
