// Stands in for the FFmpeg library (FFmpegKit): FFmpegSession, one run of the ffmpeg command.
package com.arthenica.ffmpegkit;

public class h_2 {
    final String[] arguments;
    volatile Process process;
    private volatile ReturnCode returnCode;

    h_2(String[] arguments) {
        this.arguments = arguments;
    }

    /** The exit code of the ended session; null while it runs. */
    public ReturnCode j() {
        return returnCode;
    }

    void setReturnCode(int code) {
        returnCode = new ReturnCode(code);
    }
}
