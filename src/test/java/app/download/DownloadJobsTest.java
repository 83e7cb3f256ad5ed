/*
 * Runs real downloads against the local VideoSite: download() builds the chunks and DownloadTasks'
 * listener as the formats screen does and runs them on a pool, while Recorder notes the history
 * status after each listener callback. Tests then wait on the chunks or the history JSON, idling
 * the paused main looper so posted results arrive, and check file bytes, history type and name,
 * notifications, flags and dialogs. Each test has a fresh temp folder and an id taken from
 * nanoTime, and tearDown empties DownloadRegistry.chunkMap afterwards. Other cases come in through
 * the dashboard adapter or NetworkReceiver instead of download().
 */
package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.dashboard.AppState;
import app.dashboard.DownloadItem;
import app.formats.FormatsFragment;
import app.manager.DownloadChunk;
import app.manager.DownloadPoolConfig;
import app.manager.DownloadRegistry;
import app.manager.DownloadTarget;
import app.storage.DownloadHistory;
import app.storage.StreamCopier;
import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;
import caldalio.youtube.downloader._MainActivity;
import caldalio.youtube.downloader.network.NetworkReceiver;
import videosite.VideoSite;

/**
 * Downloads from the stand-in site through DownloadTasks' listener and NetworkReceiver, the way
 * FormatsFragment starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    static final String VID = "Xk3vN9pQ2aA";
    static VideoSite site;
    File dir;
    // unique, so a job left from an earlier test never writes this test's entry
    long id = System.nanoTime();
    /**
     * History status of this test's entry after each callback, in callback order; null where the
     * entry is absent.
     */
    final List<String> seen = new ArrayList<>();

    @BeforeClass
    public static void startSite() {
        site = VideoSite.start();
    }

    @Before
    public void setUp() throws Exception {
        // A new temp folder per test, so the folder-contents check sees only this download.
        dir = Files.createTempDirectory("dl").toFile();
    }

    @After
    public void tearDown() {
        // download() registers its chunks itself; none of them may reach a later test
        DownloadRegistry.chunkMap.clear();
    }

    static String link(String vid, int itag, long expire) {
        // expire is in Unix seconds; 1000 is long past, which the expiry test relies on.
        return "https://rr1---sn-stub.googlevideo.com/videoplayback?id=" + vid + "&itag=" + itag + "&expire=" + expire;
    }

    static String link(int itag) {
        // Expires an hour from now.
        return link(VID, itag, System.currentTimeMillis() / 1000 + 3600);
    }

    /** Records the history status after each event, then hands it to DownloadTasks' listener. */
    class Recorder implements DownloadTarget {
        final DownloadTarget real;

        Recorder(DownloadTarget real) {
            this.real = real;
        }

        public void onPreDownload(DownloadChunk t) {
            // Recording after the real call shows the state that each callback left in the
            // history.
            real.onPreDownload(t);
            seen.add(status(t.getId()));
        }

        public void onDequeue(DownloadChunk t) {
            real.onDequeue(t);
            seen.add(status(t.getId()));
        }

        public void onFinish(DownloadChunk t) {
            real.onFinish(t);
            seen.add(status(t.getId()));
        }

        public void onError(DownloadChunk t, Throwable e) {
            real.onError(t, e);
            seen.add(status(t.getId()));
        }
    }

    /** Starts a download of total bytes in n chunks, as FormatsFragment.startDownload does. */
    DownloadChunk[] download(String type, String url, String audioUrl, String fileName, int n, long total,
                             boolean retry) throws Exception {
        // The item starts QUEUED with the planned total, which becomes the first recorded status.
        DownloadItem item = new DownloadItem(String.valueOf(id), type, VID, 0, "QUEUED", dir.getPath(), fileName,
                "clip", ".m4a", total, 0, 0, 0);
        DownloadTarget listener = new Recorder(DownloadTasks.createDownloadListener(item, retry, false));
        // One bundle is shared by all chunks, with a slot per chunk for downloaded size, net speed
        // and remaining time.
        Bundle b = new Bundle();
        b.putLongArray("down_size", new long[n]);
        b.putLongArray("net_sp", new long[n]);
        b.putLongArray("rem_time", new long[n]);
        DownloadChunk[] tasks = new DownloadChunk[n];
        DownloadPoolConfig pool = DownloadPoolConfig.createExecutor(2, n);
        for (int i = 0; i < n; i++) {
            // total / n is integer division, so three chunks of a 300-byte total are each given
            // 100 bytes.
            tasks[i] = new DownloadChunk(i, n, total / n, total, b, 10, id, url, audioUrl, fileName, "clip", VID, 0,
                    dir.getPath(), ".m4a", type, listener, false, null);
            tasks[i].executeOnExecutor(pool);
        }
        // Written after the chunks have started, under the same keys the resume test stores by
        // hand.
        YTD.downloadPrefs.edit().putString(id + "_link", url).apply();
        DownloadRegistry.chunkMap.put(id, tasks);
        return tasks;
    }

    static JSONObject entry(long id) {
        try {
            // This test's entry, or null when the history holds nothing under the id.
            return new JSONObject(DownloadHistory.loadJson()).optJSONObject(String.valueOf(id));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String status(long id) {
        JSONObject e = entry(id);
        return e == null ? null : e.optString("status");
    }

    /** Runs the UI thread until done. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after 30 seconds; the last idle delivers what was posted just before done
        // turned true, and the assert fails with "still waiting" if it never did.
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("still waiting", done.getAsBoolean());
    }

    /** Until every chunk has reported its end. */
    static void await(DownloadChunk[] tasks) throws InterruptedException {
        // A chunk counts as ended once isRunning is false.
        await(() -> Arrays.stream(tasks).noneMatch(DownloadChunk::isRunning));
    }

    void assertCompleted(int chunks) throws Exception {
        // The joined file must equal the site's bytes, the status must go from QUEUED through
        // IN_PROGRESS to COMPLETED, the folder must hold only the final file, the media scanner
        // must get its path, and of notifications 1 and 2 only 2 remains.
        byte[] expected = site.mediaBytes(VID, 18);
        await(download("VIDEO", link(18), "", "clip.mp4", chunks, expected.length, false));
        File file = new File(dir, "clip.mp4");
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
        assertEquals("QUEUED", seen.get(0));
        assertTrue(seen.contains("IN_PROGRESS"));
        assertEquals("COMPLETED", seen.get(seen.size() - 1));
        assertEquals(expected.length, entry(id).getLong("size"));
        assertEquals(1, dir.list().length);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
        NotificationManager nm = (NotificationManager) YTD.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(1));
        assertNotNull(shadowOf(nm).getNotification(2));
    }

    @Test
    public void downloadsInOneChunk() throws Exception {
        assertCompleted(1);
    }

    @Test
    public void downloadsInThreeChunks() throws Exception {
        assertCompleted(3);
    }

    @Test
    public void videoWithAudioLinkDownloadsTheAudioThenQueuesTheMux() throws Exception {
        byte[] audio = site.mediaBytes(VID, 140);
        // Set in the static field before the download starts, as the formats screen does before
        // such a download.
        FormatsFragment.audioToMuxSize = audio.length;
        long size = site.mediaBytes(VID, 137).length;
        download("VIDEO-FF-1080p", link(137), link(140), "clip.mp4", 2, size, false);
        // pass 1 downloads the audio under the same id, pass 2 queues the mux
        await(() -> entry(id).optString("type").equals("VIDEO-MUX"));
        // the mux job may already have renamed it clip_1080p_MUX.mp4
        assertTrue(entry(id).getString("filename").startsWith("clip_1080p"));
    }

    @Test
    public void mp3AndOpusQueueTheirFFmpegJob() throws Exception {
        // An MP3-FF download ends as an AUDIO-MP3 entry with the CBR 192k name, while the opus
        // download below stays AUDIO-ONLY.
        await(download("MP3-FF", link(140), "", "clip.m4a", 1, site.mediaBytes(VID, 140).length, false));
        assertEquals("AUDIO-MP3", entry(id).getString("type"));
        assertEquals("clip_CBR_192k.mp3", entry(id).getString("filename"));
        // A new id, so the second download gets its own entry.
        id++;
        await(download("AUDIO-ONLY-OPUS", link(251), "", "clip.opus", 1, site.mediaBytes(VID, 251).length, false));
        assertEquals("AUDIO-ONLY", entry(id).getString("type"));
    }

    @Test
    public void autoFFmpegQueuesTheExtraction() throws Exception {
        // With the auto setting on, a plain video download queues an AUDIO-MP3 entry under an id
        // the test does not know, so every entry is scanned.
        YTD.settings.edit().putBoolean("ffmpeg_auto_cb", true).apply();
        await(download("VIDEO", link(18), "", "clip.mp4", 1, site.mediaBytes(VID, 18).length, false));
        JSONObject all = new JSONObject(DownloadHistory.loadJson());
        boolean queued = false;
        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            JSONObject e = all.getJSONObject(it.next());
            queued |= e.getString("type").equals("AUDIO-MP3") && e.getString("filename").equals("clip_CBR_192k.mp3");
        }
        assertTrue(queued);
    }

    @Test
    public void chunksThatCannotBeJoinedFail() throws Exception {
        // /dev/full accepts the open but fails every write, which concatenateFiles must surface as
        // an IOException.
        File chunk = Files.write(new File(dir, "c.0").toPath(), new byte[100]).toFile();
        // a full disk fails the last write, when the buffered bytes go out
        assertThrows(IOException.class, () -> StreamCopier.concatenateFiles(new File[]{chunk}, new File("/dev/full")));
        new File(dir, "clip.mp4").mkdir(); // the final file cannot be written
        await(download("VIDEO", link(18), "", "clip.mp4", 1, site.mediaBytes(VID, 18).length, false));
        // The folder named clip.mp4 blocks the join, so the download ends FAILED.
        assertEquals("FAILED", status(id));
    }

    @Test
    public void http404Fails() throws Exception {
        // The request for itag 22 is answered with a 404, and the download ends FAILED.
        await(download("VIDEO", link(22), "", "clip.mp4", 1, 0, false));
        assertEquals("FAILED", status(id));
    }

    @Test
    public void http403FailsAndClearsThePlayerScript() throws Exception {
        // A saved player script must be removed from playerPrefs after the 403.
        YTD.playerPrefs.edit().putString("jsPl", "function decrypt(s){}").apply();
        // a ciphered video's link without its signature
        await(download("VIDEO", link("Bq7LmT0zR4c", 18, System.currentTimeMillis() / 1000 + 3600), "", "clip.mp4", 1, 0, false));
        assertEquals("FAILED", status(id));
        assertFalse(YTD.playerPrefs.contains("jsPl"));
    }

    @Test
    public void expiredLinkIsExpiredAndRefreshed() throws Exception {
        // The scrape task already in place, so only scrapes started by the chunks are collected.
        AsyncTask<?, ?, ?> before = FormatsFragment.scrapeTask;
        List<AsyncTask<?, ?, ?>> scrapes = new ArrayList<>();
        DownloadChunk[] chunks = download("VIDEO", link(VID, 18, 1000), "", "clip.mp4", 3, 300, true);
        // each chunk asks for a refresh: every scrape they start must be left to run
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                && (Arrays.stream(chunks).anyMatch(DownloadChunk::isRunning) || !shadowOf(Looper.getMainLooper()).isIdle()); ) {
            // One main-thread task at a time, so each scrape is seen before a later one replaces
            // FormatsFragment.scrapeTask; the loop sleeps briefly when nothing is queued.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            if (FormatsFragment.scrapeTask != before && !scrapes.contains(FormatsFragment.scrapeTask)) {
                scrapes.add(FormatsFragment.scrapeTask);
            }
        }
        // At least one scrape started and none was cancelled; the entry ends EXPIRED with the
        // invalid-link flag set for the id.
        assertFalse(scrapes.isEmpty());
        assertTrue(scrapes.stream().noneMatch(AsyncTask::isCancelled));
        assertEquals("EXPIRED", status(id));
        assertTrue(YTD.settings.getBoolean(id + "invalid_link_E", false));
    }

    @Test
    public void noNetworkPausesWithTheFailureFlag() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) YTD.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the chunks fail as a network failure.
        shadowOf(cm).setActiveNetworkInfo(null);
        mainScreen();
        // Counted after the main screen exists, so only dialogs from the download are counted.
        int dialogs = ShadowDialog.getShownDialogs().size();
        await(download("VIDEO", link(18), "", "clip.mp4", 2, site.mediaBytes(VID, 18).length, false));
        // Runs tasks posted with a short delay before the status and dialogs are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("PAUSED", status(id));
        assertTrue(YTD.settings.getBoolean(id + DownloadTasks.networkFailureKey, false));
        // both chunks fail, one dialog tells
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void cancelledChunkLeavesTheHistory() throws Exception {
        DownloadChunk[] tasks = download("VIDEO", link(18), "", "clip.mp4", 1, 0, false);
        // Cancelled before it finishes, the chunk's last callback leaves the status unchanged from
        // the one before, and no download_failed flag is set.
        tasks[0].cancel(false);
        await(tasks);
        assertEquals(seen.get(seen.size() - 2), seen.get(seen.size() - 1));
        assertFalse(YTD.settings.getBoolean(id + "download_failed", false));
    }

    /** The main screen with the dashboard tab shown. */
    static _MainActivity mainScreen() {
        // setup() takes the activity through resume; index 2 of the pager is the dashboard, shown
        // before the looper is idled.
        _MainActivity a = Robolectric.buildActivity(_MainActivity.class).setup().get();
        ((ViewPager2) a.findViewById(R.id.main_pager)).setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void progressShowsOnTheDashboardRow() throws Exception {
        // 2 << 20 is 2 MiB; the update below reports 1 << 20 = 1 MiB done (50%) at 2048 KB/s,
        // shown as 2.00 MB/s, with 75 seconds shown as 1:15.
        DownloadHistory.save(String.valueOf(id), "VIDEO", VID, 0, "IN_PROGRESS", dir.getPath(), "clip.mp4", "clip", "", 2 << 20, false);
        RecyclerView list = mainScreen().findViewById(R.id.dashboard_list);
        // the adapter drops an update that comes within 150 ms of the one before
        Thread.sleep(200);
        AppState.adapter.updateStatus(id, 1 << 20, 2048, 75);
        // The only history entry sits at position 0.
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("1.0 MiB/2.0 MiB (50%)", ((TextView) row.findViewById(R.id.size)).getText().toString());
        assertEquals("2.00 MB/s (1:15)", ((TextView) row.findViewById(R.id.speed)).getText().toString());
    }

    @Test
    public void networkReceiverResumesAFlaggedDownload() throws Exception {
        byte[] expected = site.mediaBytes(VID, 18);
        // half is the size of each of the two chunks, and chunk 0's part file gets a third of it.
        long half = expected.length / 2;
        DownloadHistory.save(String.valueOf(id), "VIDEO", VID, 0, "PAUSED", dir.getPath(), "clip.mp4", "clip", "", 0, false);
        YTD.downloadPrefs.edit().putString(id + "_link", link(18)).putInt(id + "_chunksTotal", 2)
                .putLong(id + "_chunksSizeL", half).putLong(id + "_totalFileSizeL", expected.length).apply();
        // The flag marks the download for the receiver to resume, and it must be gone once the
        // download completes.
        YTD.settings.edit().putBoolean(id + DownloadTasks.networkFailureKey, true).apply();
        // a third of chunk 0 came before the network went away
        try (FileOutputStream out = new FileOutputStream(new File(dir, "clip.mp4.0.part"))) {
            out.write(expected, 0, (int) (half / 3));
        }
        // A connectivity broadcast handed straight to the receiver starts the resume from the part
        // file.
        new NetworkReceiver().onReceive(YTD.getAppContext(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> "COMPLETED".equals(status(id)));
        assertArrayEquals(expected, Files.readAllBytes(new File(dir, "clip.mp4").toPath()));
        assertFalse(YTD.settings.contains(id + DownloadTasks.networkFailureKey));
    }
}
