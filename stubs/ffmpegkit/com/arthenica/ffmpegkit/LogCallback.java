// Stands in for the FFmpeg library (FFmpegKit): LogCallback.
package com.arthenica.ffmpegkit;

/**
 * Called for every line ffmpeg writes on its standard error.
 */
public interface LogCallback {
    void apply(Log log);
}
