// Stands in for the FFmpeg library (FFmpegKit): Statistics, one progress line of ffmpeg.
package com.arthenica.ffmpegkit;

/**
 * Keeps only the raw line, with no parsed getters.
 */
public class Statistics {
    private final String line;

    Statistics(String line) {
        this.line = line;
    }

    @Override
    public String toString() {
        return line;
    }
}
