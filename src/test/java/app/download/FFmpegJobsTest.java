/*
 * Drives the ffmpeg jobs that DownloadTasks queues, using media files that the host's ffmpeg
 * binary creates in a temporary folder, and checks each output with ffprobe. Each test enqueues
 * work, then polls the job's entry in DownloadHistory's JSON until it reaches a status, idling the
 * main looper each round so posted results and progress rows are delivered. AppState.processing is
 * the shared switch: setting it true holds new jobs in the queue, setting it false lets the queue
 * start them, and the queue clears it again when it goes idle. setUp resets that static state and
 * installs an adapter that records every progress percent it receives.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.ffmpegkit.FFmpegKit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.dashboard.AppState;
import app.dashboard.DashboardAdapter;
import app.dashboard.DownloadItem;
import app.storage.DownloadHistory;
import caldalio.youtube.downloader.YTD;
import caldalio.youtube.downloader._MainActivity;
import download.ffmpeg.FFmpegProgressParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The FFmpeg jobs queued after a download (DownloadTasks -> YTD.taskQueue -> ffmpeg), run on
 * media files made here with ffmpeg; ffprobe checks what they wrote.
 */
@RunWith(RobolectricTestRunner.class)
public class FFmpegJobsTest {
    /**
     * Each test gets a fresh root, deleted afterwards, so every input, pipe and output lives there
     * and earlier runs leave nothing behind.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;
    private DownloadItem row;
    /**
     * Percents in the order the adapter receives them; this can include -1 values posted before
     * the duration is known.
     */
    private final List<Integer> progress = new ArrayList<>();

    @Before
    public void setUp() {
        dir = tmp.getRoot();
        // These fields are static and outlive a test, so a leftover true would hold every job of
        // the next test in the queue.
        AppState.processing = false;
        AppState.dashboard = new AppState();
        // get() returns the instance without driving create or resume; it only needs to exist in
        // the static field before any job is queued.
        _MainActivity.mainActivity = Robolectric.buildActivity(_MainActivity.class).get();
        // Its id "7" matches the job enqueued in the mp3 test, so only that test's progress lands
        // on this row.
        row = new DownloadItem("7", "AUDIO-MP3", "vid", 0, "QUEUED", dir.getPath(), "", "", "", 0, 0, 0, 0);
        // The override records each percent before delegating, so the row still updates while the
        // test can check the sequence.
        AppState.adapter = new DashboardAdapter(new ArrayList<>(List.of(row)), new RecyclerView(YTD.getAppContext())) {
            @Override
            public void updateProgress(long id, int percent) {
                progress.add(percent);
                super.updateProgress(id, percent);
            }
        };
    }

    @Test
    public void mp3ConversionGoesQueuedInProgressCompleted() throws Exception {
        File data = clip(new File(dir, "data.mp4"));
        // A named pipe makes ffmpeg block on its first read, which keeps the job observable as
        // IN_PROGRESS until the test writes the clip.
        File source = fifo(new File(dir, "clip.mp4"));
        // The parser's fields are static and keep values from earlier jobs, so both are zeroed for
        // percents to come from this job's log only.
        FFmpegProgressParser.totalDurationMs = 0;
        FFmpegProgressParser.currentTimeMs = 0;
        AppState.processing = true; // another FFmpeg job is running: this one waits in the queue
        DownloadTasks.enqueueAudioTask(7, "clip.mp4", dir.getPath(), ".m4a", "vid", 0, "clip", "conv", true, false);
        assertEquals("QUEUED", status("7"));

        AppState.processing = false;
        waitUntil(() -> "IN_PROGRESS".equals(status("7"))); // ffmpeg waits for the pipe's data
        // Closing the stream after the copy gives ffmpeg end-of-file; without the close the job
        // would wait forever.
        try (OutputStream out = new FileOutputStream(source)) {
            Files.copy(data.toPath(), out);
        }
        // The pipe disappearing shows the job deleted its input once conversion finished.
        waitUntil(() -> "COMPLETED".equals(status("7")) && !source.exists());

        File mp3 = new File(dir, "clip_CBR_192k.mp3");
        assertEquals("mp3,audio", probe(mp3, "stream=codec_name,codec_type"));
        assertEquals("clip_CBR_192k", probe(mp3, "format_tags=title"));
        shadowOf(Looper.getMainLooper()).idle();
        progress.removeIf(percent -> percent == -1); // posted before ffmpeg logged the duration
        // the audio's 2.03 s of mp3 against the input's 2.2 s: 92 at the end
        assertTrue(progress.toString(), progress.size() > 1 && progress.get(0) == 0);
        // Each percent must be no smaller than the one before and at most 100.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), progress.get(i - 1) <= progress.get(i) && progress.get(i) <= 100);
        }
        // The row's downloaded-bytes field ends up holding the final percent, 2.03 / 2.2 = 0.92.
        assertEquals(92, row.getDownloadedBytes());
    }

    @Test
    public void extractionCopiesTheAudioAndKeepsTheVideo() throws Exception {
        File video = clip(new File(dir, "clip.mp4"));
        DownloadTasks.enqueueAudioTask(8, "clip.mp4", dir.getPath(), ".m4a", "vid", 0, "clip", "extr", false, true);
        // The entry is found by output filename rather than by id 8.
        waitUntil(() -> "COMPLETED".equals(statusOfFile("clip.m4a")));
        assertEquals("aac,audio", probe(new File(dir, "clip.m4a"), "stream=codec_name,codec_type"));
        // The mp4 the audio was copied from is still there after the extraction.
        assertTrue(video.exists());
    }

    @Test
    public void queuedJobsRunOneAfterAnotherUnderTheirOwnIds() throws Exception {
        clip(new File(dir, "a.mp4"));
        clip(new File(dir, "b.mp4"));
        // Held so both jobs are queued before either can start.
        AppState.processing = true;
        DownloadTasks.enqueueAudioTask(13, "a.mp4", dir.getPath(), ".m4a", "vid", 0, "a", "extr", true, false);
        DownloadTasks.enqueueAudioTask(14, "b.mp4", dir.getPath(), ".m4a", "vid", 1, "b", "extr", true, false);
        AppState.processing = false;
        // Both completed and processing cleared means the queue ran the second job after the first
        // and then went idle.
        waitUntil(() -> "COMPLETED".equals(status("13")) && "COMPLETED".equals(status("14")) && !AppState.processing);
        // Each history entry stays under its own id with its own output name, so the second job
        // did not overwrite the first.
        assertEquals("a.m4a", new JSONObject(DownloadHistory.loadJson()).getJSONObject("13").getString("filename"));
        assertEquals("b.m4a", new JSONObject(DownloadHistory.loadJson()).getJSONObject("14").getString("filename"));
    }

    @Test
    public void muxJoinsVideoAndAudioThenDeletesThem() throws Exception {
        // Two pairs of different sizes: 160x120 and 320x240 let the final width checks prove that
        // each output got its own video.
        File video = ffmpeg(new File(dir, "clip.mp4"), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=15:duration=1", "-c:v", "libx264");
        File audio = ffmpeg(new File(dir, "clip_temp.m4a"), "-f", "lavfi", "-i", "sine=duration=1", "-c:a", "aac");
        File video2 = ffmpeg(new File(dir, "wide.mp4"), "-f", "lavfi", "-i", "testsrc=size=320x240:rate=15:duration=1", "-c:v", "libx264");
        File audio2 = ffmpeg(new File(dir, "wide_temp.m4a"), "-f", "lavfi", "-i", "sine=duration=1", "-c:a", "aac");
        AppState.processing = true; // held, so the queue cannot start the job before it is seen queued
        // the app hands the video path in first (DownloadEventHandler's pass 2)
        DownloadTasks.enqueueMux(video.getPath(), audio.getPath(), dir.getPath(), "clip", ".m4a", 9, "vid", 0);
        // a second mux waits behind the first with its own files; its session ends on the thread the first one used
        DownloadTasks.enqueueMux(video2.getPath(), audio2.getPath(), dir.getPath(), "wide", ".m4a", 15, "vid", 1);
        // Still queued because processing is held.
        assertEquals("QUEUED", status("9"));
        AppState.processing = false;
        // All four inputs must be gone, so each mux deletes both of its sources after it succeeds.
        waitUntil(() -> "COMPLETED".equals(status("9")) && "COMPLETED".equals(status("15")) && !AppState.processing
                && !video.exists() && !audio.exists() && !video2.exists() && !audio2.exists());
        // probe joins one line per stream, so the video stream comes first and the audio second.
        assertEquals("h264,video;aac,audio", probe(new File(dir, "clip_MUX.mp4"), "stream=codec_name,codec_type"));
        assertEquals("160,120", probe(new File(dir, "clip_MUX.mp4"), "stream=width,height"));
        assertEquals("320,240", probe(new File(dir, "wide_MUX.mp4"), "stream=width,height"));
    }

    @Test
    public void opusIsWrappedIntoOgg() throws Exception {
        // -f webm forces the container, because the .opus extension alone would not select it.
        File opus = ffmpeg(new File(dir, "song.opus"), "-f", "lavfi", "-i", "sine=duration=1", "-c:a", "libopus", "-f", "webm");
        DownloadTasks.enqueueOggWrap(10, opus.getPath(), dir.getPath(), "vid", 0, "song");
        waitUntil(() -> "COMPLETED".equals(status("10")) && !opus.exists());
        // The output name appends .ogg to the whole input name, so "song.opus" becomes
        // "song.opus.ogg".
        File ogg = new File(dir, "song.opus.ogg");
        assertEquals("opus,audio", probe(ogg, "stream=codec_name,codec_type"));
        assertEquals("ogg", probe(ogg, "format=format_name"));
    }

    @Test
    public void unreadableInputFails() throws Exception {
        // Text under an .mp4 name, which ffmpeg cannot open as media.
        Files.write(new File(dir, "broken.mp4").toPath(), "not a video".getBytes(StandardCharsets.UTF_8));
        DownloadTasks.enqueueAudioTask(11, "broken.mp4", dir.getPath(), ".m4a", "vid", 0, "broken", "extr", true, false);
        // Waiting for processing to clear as well shows that a failed job still frees the queue.
        waitUntil(() -> "FAILED".equals(status("11")) && !AppState.processing);
    }

    @Test
    public void cancelledJobIsAUserStopNotAFailure() throws Exception {
        // The bytes are held in memory so that exactly half can be fed into the pipe.
        byte[] data = Files.readAllBytes(clip(new File(dir, "data.mp4")).toPath());
        File source = fifo(new File(dir, "clip.mp4"));
        FFmpegProgressParser.totalDurationMs = 0;
        DownloadTasks.enqueueAudioTask(12, "clip.mp4", dir.getPath(), ".m4a", "vid", 0, "clip", "conv", true, false);
        try (OutputStream out = new FileOutputStream(source)) {
            // faststart puts the index at the front, so half the file is enough for ffmpeg to open
            // the input and then block waiting for the rest.
            out.write(data, 0, data.length / 2);
            // the duration is logged once the input is open: ffmpeg is converting, waiting for more
            waitUntil(() -> FFmpegProgressParser.totalDurationMs > 0);
            // Cancelled while the write end is still open, so ffmpeg is mid-read and not finished.
            FFmpegKit.cancel(); // what the dashboard's "clear all" does; ffmpeg ends with 255
        }
        waitUntil(() -> !AppState.processing);
        // The entry keeps IN_PROGRESS; a cancel is not recorded as FAILED.
        assertEquals("IN_PROGRESS", status("12"));
    }

    /**
     * Returns null when the history has no entry for the id, which keeps waitUntil polling.
     */
    private static String status(String id) throws Exception {
        JSONObject entry = new JSONObject(DownloadHistory.loadJson()).optJSONObject(id);
        return entry == null ? null : entry.getString("status");
    }

    /**
     * Scans every entry and returns the status of the first with that filename, or null if none
     * matches.
     */
    private static String statusOfFile(String fileName) throws Exception {
        JSONObject json = new JSONObject(DownloadHistory.loadJson());
        for (Iterator<String> ids = json.keys(); ids.hasNext(); ) {
            JSONObject entry = json.getJSONObject(ids.next());
            if (fileName.equals(entry.getString("filename"))) {
                return entry.getString("status");
            }
        }
        return null;
    }

    /** Runs the main looper (progress rows, AsyncTask results) until the condition holds. */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Checks every 20 ms for up to 30 s; on timeout the failure message prints the whole
        // history.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        fail("timed out; history: " + DownloadHistory.loadJson());
    }

    /** 2.2 s of h264 video and 2 s of aac audio, the index first so that ffmpeg can read it from a pipe. */
    private static File clip(File file) throws Exception {
        return ffmpeg(file, "-f", "lavfi", "-i", "testsrc=size=160x120:rate=15:duration=2.2", "-f", "lavfi", "-i",
                "sine=duration=2", "-c:v", "libx264", "-c:a", "aac", "-movflags", "+faststart");
    }

    private static File ffmpeg(File out, String... args) throws Exception {
        // -v error keeps only errors and -y overwrites an existing output without prompting.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        command.addAll(Arrays.asList(args));
        command.add(out.getPath());
        // inheritIO sends ffmpeg's errors to the test output, and a nonzero exit fails the test
        // before any job runs.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        return out;
    }

    private static File fifo(File file) throws Exception {
        // Relies on the host's mkfifo command; the file only behaves as a pipe on a system that
        // has it.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        return file;
    }

    private static String probe(File file, String entries) throws Exception {
        // csv=p=0 prints bare values, one line per stream or section, and merging stderr puts any
        // ffprobe error into the compared string.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0", file.getPath())
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        p.waitFor();
        // For example "h264,video\naac,audio" becomes "h264,video;aac,audio".
        return out.replace('\n', ';');
    }
}
