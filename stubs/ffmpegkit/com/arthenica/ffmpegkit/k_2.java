// Stands in for the FFmpeg library (FFmpegKit): Log, one line of ffmpeg's output.
package com.arthenica.ffmpegkit;

public class k_2 {
    private final String line;

    k_2(String line) {
        this.line = line;
    }

    @Override
    public String toString() {
        return line;
    }
}
