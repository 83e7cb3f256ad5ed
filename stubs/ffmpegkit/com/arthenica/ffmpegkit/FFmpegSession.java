// Stands in for the FFmpeg library (FFmpegKit): FFmpegSession, one run of the ffmpeg command.
package com.arthenica.ffmpegkit;

/**
 * Lacks the library session's id, state, logs and output.
 */
public class FFmpegSession {
    final String[] arguments;
    volatile Process process;
    private volatile ReturnCode returnCode;

    FFmpegSession(String[] arguments) {
        this.arguments = arguments;
    }

    /** The exit code of the ended session; null while it runs. */
    public ReturnCode getReturnCode() {
        return returnCode;
    }

    void setReturnCode(int code) {
        returnCode = new ReturnCode(code);
    }
}
