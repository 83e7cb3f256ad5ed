package app.ffmpeg;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.LogCallback;
import com.arthenica.ffmpegkit.StatisticsCallback;

import app.logging.AppLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the ffmpeg command lines of the app's jobs and starts them through the FFmpeg library;
 * the callbacks hear the log lines, the statistics and the exit code.
 */
public class FFmpegExecutor {
    static final String TAG = "FFmpegExecutor";

    /**
     * Writes the audio of in to out: a plain stream copy when bitrate is null, else mp3 at a
     * constant bitrate ("CBR", bitrate like "192k") or a variable one (any other mode, bitrate the
     * lame quality 0-9).
     */
    public void extractAudio(File in, File out, String mode, String bitrate, FFmpegSessionCompleteCallback complete, LogCallback log, StatisticsCallback statistics) {
        List<String> args = new ArrayList<>(Arrays.asList("-y", "-i", in.getAbsolutePath(), "-vn"));
        if (bitrate == null) {
            args.addAll(Arrays.asList("-c:a", "copy"));
        } else {
            args.addAll(Arrays.asList("-c:a", "libmp3lame", "CBR".equals(mode) ? "-b:a" : "-q:a", bitrate));
        }
        args.add(out.getAbsolutePath());
        start(args, complete, log, statistics);
    }

    /**
     * Runs ffmpeg on in with the given options (split on spaces; "..." or '...' keep a path with
     * spaces in one piece) writing out.
     */
    public void execute(String in, String out, String options, FFmpegSessionCompleteCallback complete, LogCallback log, StatisticsCallback statistics) {
        List<String> args = new ArrayList<>(Arrays.asList("-y", "-i", in));
        StringBuilder arg = new StringBuilder();
        char quote = 0;
        boolean pending = false;
        for (char c : (options == null ? "" : options).toCharArray()) {
            if (quote != 0 && c == quote) {
                quote = 0;
            } else if (quote == 0 && (c == '"' || c == '\'')) {
                quote = c;
                pending = true;
            } else if (quote == 0 && Character.isWhitespace(c)) {
                if (pending) {
                    args.add(arg.toString());
                    arg.setLength(0);
                    pending = false;
                }
            } else {
                arg.append(c);
                pending = true;
            }
        }
        if (pending) {
            args.add(arg.toString());
        }
        args.add(out);
        start(args, complete, log, statistics);
    }

    /**
     * Puts the first video stream of video and the first audio stream of audio in out, both
     * copied as they are.
     */
    public void mux(String video, String audio, File out, FFmpegSessionCompleteCallback complete, LogCallback log, StatisticsCallback statistics) {
        start(Arrays.asList("-y", "-i", video, "-i", audio, "-map", "0:v:0", "-map", "1:a:0", "-c", "copy",
                out.getAbsolutePath()), complete, log, statistics);
    }

    private void start(List<String> args, FFmpegSessionCompleteCallback complete, LogCallback log, StatisticsCallback statistics) {
        AppLog.debug("ffmpeg " + String.join(" ", args), TAG);
        FFmpegKit.executeWithArgumentsAsync(args.toArray(new String[0]), complete, log, statistics);
    }
}
