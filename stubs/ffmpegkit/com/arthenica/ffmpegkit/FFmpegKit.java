// Stands in for the FFmpeg library (FFmpegKit): runs Debian's /usr/bin/ffmpeg with ProcessBuilder.
package com.arthenica.ffmpegkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpegKit {
    static final String FFMPEG = "/usr/bin/ffmpeg";

    // ffmpeg writes an input's "Duration: 00:03:25.40, start: ..." line in pieces, the time as one of them
    private static final Pattern DURATION = Pattern.compile("(.*Duration:)\\s*(\\d\\d:\\d\\d:\\d\\d\\.\\d\\d)(,.*)");

    private static final Set<FFmpegSession> running = ConcurrentHashMap.newKeySet();

    // like the library, sessions run on a pool whose threads are used again by later sessions
    private static final ExecutorService pool = Executors.newCachedThreadPool(job -> {
        Thread thread = new Thread(job, "ffmpeg-session");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Starts ffmpeg with the given arguments on a pool thread and returns at once. Every line of its
     * standard error goes to log, the progress lines also to statistics; complete gets the session
     * with the exit code when the process has ended.
     */
    public static FFmpegSession executeWithArgumentsAsync(String[] arguments, FFmpegSessionCompleteCallback complete, LogCallback log, StatisticsCallback statistics) {
        FFmpegSession session = new FFmpegSession(arguments);
        pool.execute(() -> run(session, complete, log, statistics));
        return session;
    }

    /**
     * Cancels every running session: ffmpeg stops on SIGTERM and exits with 255. The signal goes
     * through the process handle, which (unlike Process.destroy) leaves its output to be read.
     */
    public static void cancel() {
        for (FFmpegSession session : running) {
            Process p = session.process;
            if (p != null) {
                p.toHandle().destroy();
            }
        }
    }

    private static void run(FFmpegSession session, FFmpegSessionCompleteCallback complete, LogCallback log, StatisticsCallback statistics) {
        List<String> command = new ArrayList<>();
        // Runs the system ffmpeg as a child process, with -nostdin put ahead of the caller's
        // arguments; the library runs ffmpeg inside the app through its native code.
        command.add(FFMPEG);
        command.add("-nostdin");
        for (String arg : session.arguments) {
            command.add(arg);
        }
        int code;
        running.add(session);
        try {
            ProcessBuilder builder = new ProcessBuilder(command)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD);
            session.process = builder.start();
            try {
                readLines(session.process, log, statistics);
            } catch (IOException e) {
                // the exit code below still tells how the run ended
                if (log != null) {
                    log.apply(new Log("ffmpeg output unreadable: " + e));
                }
            }
            code = session.process.waitFor();
        } catch (IOException | InterruptedException e) {
            // ffmpeg could not be started (or the wait was interrupted): the session failed
            if (log != null) {
                log.apply(new Log("ffmpeg could not run: " + e));
            }
            code = 1;
        } finally {
            running.remove(session);
        }
        session.setReturnCode(code);
        if (complete != null) {
            complete.apply(session);
        }
    }

    // ffmpeg ends its progress lines with '\r' and the others with '\n'
    private static void readLines(Process process, LogCallback log, StatisticsCallback statistics) throws IOException {
        Reader in = new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8);
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 || line.length() > 0) {
            if (c != -1 && c != '\n' && c != '\r') {
                line.append((char) c);
                continue;
            }
            String text = line.toString().trim();
            line.setLength(0);
            if (text.isEmpty()) {
                continue;
            }
            Matcher duration = DURATION.matcher(text);
            if (log != null && duration.matches()) {
                for (int piece = 1; piece <= 3; piece++) {
                    log.apply(new Log(duration.group(piece).trim()));
                }
            } else if (log != null) {
                log.apply(new Log(text));
            }
            // Progress is found by matching the text of a line, and only that raw line is passed
            // on; the library's Statistics carries parsed values such as time, size, bitrate and
            // speed.
            if (statistics != null && text.contains("time=") && (text.startsWith("frame=") || text.startsWith("size="))) {
                statistics.apply(new Statistics(text));
            }
        }
    }
}
