// Stands in for the FFmpeg library (FFmpegKit): ReturnCode, the exit code of a finished session.
package com.arthenica.ffmpegkit;

/**
 * No isSuccess or isValueCancel helpers, unlike the library.
 */
public class ReturnCode {
    private final int value;

    ReturnCode(int value) {
        this.value = value;
    }

    /** The exit code: 0 success, 255 stopped by a signal (see FFmpegKit.cancel()), anything else a failure. */
    public int getValue() {
        return value;
    }
}
