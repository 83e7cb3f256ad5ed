package download.ffmpeg;

import caldalio.youtube.downloader._MainActivity;

import app.storage.MediaUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses job output to obtain the processing progress and posts it to the UI thread.
 */
public class FFmpegProgressParser {
    /**
     * Static and shared by every task, and cleared when the lines of another task begin. A log
     * line without a match keeps the previous value.
     */
    public static int totalDurationMs;
    public static int currentTimeMs;
    static long lastTaskId;

    /**
     * Parses output to obtain the processing progress & time.
     *
     * @param output string output from the job
     * @param taskID unique identifier for task
     */
    public static void parseProgress(final String output, final long taskID) {
        if (taskID != lastTaskId) {
            lastTaskId = taskID;
            totalDurationMs = 0;
            currentTimeMs = 0;
        }
        // Matches a quoted time with two characters in each field, as in '00:03:25.40'.
        Pattern duration_pattern = Pattern.compile("'(..):(..):(..)\\.(..)'");
        Matcher duration_m = duration_pattern.matcher(output);
        if (duration_m.find()) {
            FFmpegProgressParser.totalDurationMs = MediaUtils.parseTime(duration_m);
        }

        Pattern time_pattern = Pattern.compile("time=(..):(..):(..)\\.(..)");
        Matcher time_m = time_pattern.matcher(output);
        if (time_m.find()) {
            FFmpegProgressParser.currentTimeMs = MediaUtils.parseTime(time_m);
        }

        int progress;
        // -1 until a duration has been seen, which also avoids dividing by zero.
        if (FFmpegProgressParser.totalDurationMs == 0) {
            progress = -1;
        } else {
            // Example: total 120000 and current 30000 give 30000 * 100 / 120000 = 25.
            progress = (FFmpegProgressParser.currentTimeMs * 100) / FFmpegProgressParser.totalDurationMs;
        }

        // Requires _MainActivity.mainActivity to be non-null; a new task is posted for every log line.
        _MainActivity.mainActivity.runOnUiThread(new ProgressUpdateTask(taskID, progress));
    }
}
