// Stands in for the FFmpeg library (FFmpegKit): Statistics, one progress line of ffmpeg.
package com.arthenica.ffmpegkit;

public class s_2 {
    private final String line;

    s_2(String line) {
        this.line = line;
    }

    @Override
    public String toString() {
        return line;
    }
}
