package app.manager;

/**
 * Receives the life-cycle events of a DownloadChunk.
 */
public interface DownloadTarget {

    /** The chunk was created and waits for a thread. */
    void onPreDownload(DownloadChunk task);

    /** The chunk left the queue and started its transfer. */
    void onDequeue(DownloadChunk task);

    /** The chunk's byte range is written. */
    void onFinish(DownloadChunk task);

    /** The chunk stopped on an error, or DownloadAbortedException when cancelled. */
    void onError(DownloadChunk task, Throwable error);
}
