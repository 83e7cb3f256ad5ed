// Stands in for the FFmpeg library (FFmpegKit): FFmpegSessionCompleteCallback.
package com.arthenica.ffmpegkit;

/**
 * Called once on the session's own thread when the ffmpeg process has ended.
 */
public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
