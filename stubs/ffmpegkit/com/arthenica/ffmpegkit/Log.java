// Stands in for the FFmpeg library (FFmpegKit): Log, one entry of ffmpeg's output, shown in single quotes.
package com.arthenica.ffmpegkit;

/**
 * No getMessage or getLevel, unlike the library's Log.
 */
public class Log {
    private final String line;

    Log(String line) {
        this.line = line;
    }

    @Override
    public String toString() {
        return "'" + line + "'";
    }
}
