/*
 * Sends each message to two places: the Android log and an optional append-only text file. Android
 * logging happens only when the "enable_logging" setting is true, unless infoAlways forces it. The
 * file line is written whenever "alt_log_enabled" is true, no matter what the other setting says.
 * Each public method fixes its level letter and passes it to both paths.
 */
package app.logging;

import android.util.Log;

import caldalio.youtube.downloader.YTD;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class AppLog {
    /**
     * This tag is used only for failures in the log file writer, not for callers' messages.
     */
    private static final String TAG = "b";

    public static void debug(String msg, String tag) {
        log("D", msg, tag, null);
        appendAltLog("D", msg, tag, null);
    }


    /**
     * Unlike the other methods, the tag comes before the message here.
     */
    public static void error(String tag, String msg, Throwable e) {
        log("E", msg, tag, e);
        appendAltLog("E", msg, tag, e);
    }

    /**
     * Passes force=true, so the message reaches the Android log even when enable_logging is false.
     */
    public static void infoAlways(String msg, String tag) {
        logLevel("I", msg, tag, null, true);
        appendAltLog("I", msg, tag, null);
    }

    public static void info(String msg, String tag) {
        log("I", msg, tag, null);
        appendAltLog("I", msg, tag, null);
    }

    public static void verbose(String msg, String tag) {
        log("V", msg, tag, null);
        appendAltLog("V", msg, tag, null);
    }

    public static void warn(String msg, String tag) {
        log("W", msg, tag, null);
        appendAltLog("W", msg, tag, null);
    }

    private static void log(String level, String msg, String tag, Throwable e) {
        logLevel(level, msg, tag, e, false);
    }

    /**
     * A level letter that matches no case writes nothing.
     */
    private static void logLevel(String level, String msg, String tag, Throwable e, boolean force) {
        if (YTD.settings.getBoolean("enable_logging", false) || force) {
            switch (level) {
                case "D":
                    Log.d(tag, msg);
                    break;
                case "E":
                    Log.e(tag, msg + "\n", e);
                    break;
                case "I":
                    Log.i(tag, msg);
                    break;
                case "V":
                    Log.v(tag, msg);
                    break;
                case "W":
                    Log.w(tag, msg);
                    break;
            }
        }
    }

    /**
     * The file is opened in append mode and closed again on every call. The outer catch means a
     * failing settings or file lookup is logged here and never reaches the caller.
     */
    private static void appendAltLog(String level, String msg, String tag, Throwable e) {
        try {
            if (YTD.settings.getBoolean("alt_log_enabled", false)) {
                String line = level + "/" + tag + ": " + msg;
                if (e != null) {
                    // Only the throwable's message is added, not its stack trace. For example,
                    // "E/Net: timeout boom" for the message "timeout" and the exception text
                    // "boom".
                    line += " " + e.getMessage();
                }
                PrintWriter out = null;
                try {
                    FileWriter fw = new FileWriter(YTD.altLogFile.getAbsolutePath(), true);
                    BufferedWriter bw = new BufferedWriter(fw);
                    out = new PrintWriter(bw);
                    out.println(line);
                } catch (IOException e1) {
                    Log.e(TAG, "Error initializing alt_log writing");
                } finally {
                    if (out != null) {
                        out.close();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error appending to alt_log", ex);
        }
    }
}
