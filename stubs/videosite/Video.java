// Stand-in for one video kept by the video site (its page data and the media files the site serves
// for it). Not app code: the local test/run server in stubs/videosite builds every page from these.
package videosite;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public record Video(String id, String title, String author, int lengthSeconds, long viewCount,
                    int daysAgo, boolean ciphered, boolean creativeCommons, boolean isShort,
                    List<Integer> itags, Map<String, String> captions, String pattern, int toneHz) {

    /** The site's catalogue: ids are fixed; captions map a language code to its name. */
    static final List<Video> CATALOGUE = List.of(
            new Video("Xk3vN9pQ2aA", "Mountain Sunrise Timelapse", "Nature Lens", 8, 1_234_567, 3,
                    false, true, false, List.of(18, 137, 135, 140, 251),
                    Map.of("en", "English", "de", "Deutsch"), "testsrc2", 440),
            new Video("Bq7LmT0zR4c", "Guitar Lesson for Beginners", "Strum School", 6, 48_210, 40,
                    true, false, false, List.of(18, 137, 135, 140, 251),
                    Map.of("en", "English"), "smptehdbars", 330),
            new Video("Ze5Hw2Yt8Ku", "Mountain Lake Walk", "Nature Lens", 5, 950, 500,
                    false, false, false, List.of(18, 135, 140, 251),
                    Map.of(), "testsrc", 523),
            new Video("Sh0rTcL1p9x", "Sunrise Guitar Short", "Strum School", 12, 3_400_000, 1,
                    false, false, true, List.of(18, 137, 135, 140, 251),
                    Map.of(), "rgbtestsrc", 660));

    static Video find(String id) {
        for (Video v : CATALOGUE) {
            if (v.id.equals(id)) return v;
        }
        return null;
    }

    public LocalDate publishDate() {
        // The publish date moves with the current UTC day, so a video is always daysAgo old; on
        // the site a publish date stays fixed.
        return LocalDate.now(ZoneOffset.UTC).minusDays(daysAgo);
    }

    /** The itag's file name under the video's folder: 18.mp4, 137.mp4, 135.mp4, 140.m4a, 251.webm. */
    static String fileName(int itag) {
        return itag + (itag == 140 ? ".m4a" : itag == 251 ? ".webm" : ".mp4");
    }

    static String mimeType(int itag) {
        switch (itag) {
            case 18: return "video/mp4; codecs=\"avc1.42001E, mp4a.40.2\"";
            case 137: return "video/mp4; codecs=\"avc1.640028\"";
            case 135: return "video/mp4; codecs=\"avc1.4d401f\"";
            case 140: return "audio/mp4; codecs=\"mp4a.40.2\"";
            default: return "audio/webm; codecs=\"opus\"";
        }
    }

    /** Frame height of a video itag (0 for audio-only ones). */
    static int height(int itag) {
        return itag == 137 ? 1080 : itag == 135 ? 480 : itag == 18 ? 360 : 0;
    }

    /** Makes this video's media files and its thumbnail (thumb.jpg) in dir with one ffmpeg run. */
    void make(File dir) throws IOException, InterruptedException {
        // The media are synthetic: a lavfi test pattern scaled to each itag's height plus a sine
        // tone, all encoded in one ffmpeg run rather than from an uploaded recording.
        List<String> cmd = new ArrayList<>(List.of("/usr/bin/ffmpeg", "-nostdin", "-hide_banner",
                "-loglevel", "error", "-y",
                "-f", "lavfi", "-i", pattern + "=size=1920x1080:rate=10:duration=" + lengthSeconds,
                "-f", "lavfi", "-i", "sine=frequency=" + toneHz + ":duration=" + lengthSeconds));
        for (int itag : itags) {
            int h = height(itag);
            if (h > 0) {
                cmd.addAll(List.of("-map", "0:v", "-vf", "scale=-2:" + h, "-c:v", "libx264",
                        "-preset", "ultrafast", "-crf", "35", "-pix_fmt", "yuv420p"));
            }
            if (itag == 18) cmd.addAll(List.of("-map", "1:a", "-c:a", "aac", "-b:a", "64k"));
            if (itag == 140) cmd.addAll(List.of("-map", "1:a", "-c:a", "aac", "-b:a", "128k"));
            if (itag == 251) cmd.addAll(List.of("-map", "1:a", "-c:a", "libopus", "-b:a", "96k"));
            if (itag != 251) cmd.addAll(List.of("-movflags", "+faststart"));
            cmd.addAll(List.of("-map_metadata", "-1", new File(dir, fileName(itag)).getPath()));
        }
        cmd.addAll(List.of("-map", "0:v", "-vf", "scale=320:180", "-frames:v", "1",
                new File(dir, "thumb.jpg").getPath()));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IOException("ffmpeg failed for " + id + ": " + out);
        }
    }
}
