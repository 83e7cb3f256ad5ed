/*
 * Checks that FFmpegExecutor.execute keeps a quoted path containing spaces as one argument when
 * the second input is passed inside the options string. The host's ffmpeg creates the video and
 * audio inputs, the session that ends arrives through a callback, and ffprobe confirms that the
 * output holds both streams.
 */
package app.ffmpeg;

import static org.junit.Assert.assertEquals;

import com.arthenica.ffmpegkit.FFmpegSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FFmpegExecutorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The dashboard's mux: the second input comes in the options, its path quoted (it has spaces). */
    @Test
    public void quotedPathInOptionsStaysOneArgument() throws Exception {
        File dir = tmp.newFolder("my music");
        File video = run(new File(dir, "clip one.mp4"), "-f", "lavfi", "-i", "testsrc=size=64x48:duration=1", "-c:v", "libx264");
        File audio = run(new File(dir, "clip one.m4a"), "-f", "lavfi", "-i", "sine=duration=1", "-c:a", "aac");
        File out = new File(dir, "clip one_MUX.mp4");
        // Capacity one; the end callback adds the session from the executor's thread, and the test
        // thread takes it.
        BlockingQueue<FFmpegSession> ended = new ArrayBlockingQueue<>(1);

        new FFmpegExecutor().execute(video.getPath(), out.getPath(),
                "-i \"" + audio.getPath() + "\" -map 0:v:0 -map 1:a:0 -c copy", ended::add, null, null);

        // Returns null after 30 s, which fails on the next line.
        FFmpegSession session = ended.poll(30, TimeUnit.SECONDS);
        assertEquals(0, session.getReturnCode().getValue());
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type",
                "-of", "csv=p=0", out.getPath()).start();
        // -c copy keeps both mapped streams in map order, video first and then audio.
        assertEquals("video\naudio", new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
    }

    private static File run(File out, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        command.addAll(Arrays.asList(args));
        command.add(out.getPath());
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        return out;
    }
}
