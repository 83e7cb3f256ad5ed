// Stands in for the FFmpeg library (FFmpegKit): StatisticsCallback.
package com.arthenica.ffmpegkit;

/**
 * Called for every statistics line ("frame=... time=..." or "size=... time=...").
 */
public interface t_2 {
    void a(s_2 statistics);
}
