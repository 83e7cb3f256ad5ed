// Stands in for the FFmpeg library (FFmpegKit): StatisticsCallback.
package com.arthenica.ffmpegkit;

/**
 * Called for every statistics line ("frame=... time=..." or "size=... time=...").
 */
public interface StatisticsCallback {
    void apply(Statistics statistics);
}
