/*
 * Hosts FormatsFragment in a set-up _MainActivity against a VideoSite server, with storage
 * permission granted. scrape hands the fragment a bundle holding the watch URL and waits for the
 * static scrapeTask to finish. tap clicks the first listed Format of a type and returns a chunk
 * array from the static DownloadRegistry.chunkMap. status reads the download's type and status
 * from DownloadHistory. Because chunkMap and scrapeTask are static, tearDown cancels and clears
 * every chunk so that the next test's tap finds only its own download.
 */
package app.formats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;
import caldalio.youtube.downloader._MainActivity;

import app.manager.DownloadChunk;
import app.manager.DownloadRegistry;
import app.storage.DownloadHistory;
import app.storage.MediaUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import videosite.VideoSite;

/** The formats tab as the main activity hosts it, against the video site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FormatsFragmentTest {
    /**
     * Video ids the server knows; scraping CIPHERED stores a player script that contains a decrypt
     * function.
     */
    static final String PLAIN = "Xk3vN9pQ2aA";
    static final String CIPHERED = "Bq7LmT0zR4c";

    VideoSite site;
    ActivityController<_MainActivity> controller;
    FormatsFragment fragment;

    @Before
    public void setUp() {
        site = VideoSite.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(_MainActivity.class).setup();
        fragment = FormatsFragment.getInstance();
    }

    @After
    public void tearDown() {
        // Cancels chunks that are still running so they do not keep writing while the next test
        // starts.
        for (DownloadChunk[] chunks : DownloadRegistry.chunkMap.values()) {
            for (DownloadChunk chunk : chunks) {
                chunk.cancel(true);
            }
        }
        DownloadRegistry.chunkMap.clear();
        controller.destroy();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // A 60 s deadline; each round advances the looper 50 ms and sleeps, letting background
        // threads progress between rounds.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    void scrape(String videoId) throws InterruptedException {
        request(videoId);
        // A task reaches FINISHED whether it completed or was cancelled.
        await(() -> FormatsFragment.scrapeTask.getStatus() == AsyncTask.Status.FINISHED);
    }

    void request(String videoId) {
        Bundle args = new Bundle();
        // The fragment reads the URL and title from these extras.
        args.putString("caldalio.youtube.downloader.EXTRA_SEARCH_URL", "https://www.youtube.com/watch?v=" + videoId);
        args.putString("caldalio.youtube.downloader.EXTRA_SEARCH_TITLE", "from the search tab");
        fragment.scrapeFormats(args);
    }

    ListView list() {
        return fragment.getView().findViewById(R.id.formats_list);
    }

    /** Taps the listed format of the given type; returns the download's chunks. */
    DownloadChunk[] tap(String type) {
        ListView list = list();
        for (int i = 0; i < list.getCount(); i++) {
            if (((FormatsFragment.Format) list.getItemAtPosition(i)).type.equals(type)) {
                // A real row view is passed, and the break stops after the first match, so only
                // one download starts.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                break;
            }
        }
        // Returns an arbitrary entry, so callers clear the map before tapping again; null means
        // the tap started nothing.
        return DownloadRegistry.chunkMap.isEmpty() ? null : DownloadRegistry.chunkMap.values().iterator().next();
    }

    static String status(long id) {
        try {
            JSONObject entry = new JSONObject(DownloadHistory.loadJson()).optJSONObject(String.valueOf(id));
            // For example "VIDEO COMPLETED"; an empty string when the entry is missing or
            // unreadable keeps await polling.
            return entry == null ? "" : entry.getString("type") + " " + entry.getString("status");
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void listsTheVideosFormatsWithQualityAndSize() throws Exception {
        scrape(PLAIN);

        ListView list = list();
        List<String> types = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            types.add(((FormatsFragment.Format) list.getItemAtPosition(i)).type);
        }
        // The list holds the formats in this order, with the progressive VIDEO first.
        assertEquals(Arrays.asList("VIDEO", "VIDEO-FF-1080p", "VIDEO-FF-480p", "AUDIO-ONLY", "MP3-FF",
                "AUDIO-ONLY-OPUS"), types);
        String label = list.getItemAtPosition(0).toString();
        assertTrue(label, label.startsWith("MP4 360p"));
        // The label's size comes from the byte count of format 18 as the server serves it.
        assertTrue(label, label.endsWith(MediaUtils.formatSize(site.mediaBytes(PLAIN, 18).length, false)));
        assertEquals("Mountain Sunrise Timelapse",
                ((TextView) fragment.getView().findViewById(R.id.formats_title)).getText().toString());
        assertEquals(2, FormatsFragment.subtitleLinks.size());
    }

    @Test
    public void cipheredFormatDownloadsWithDashboardEntryThumbnailAndSubtitles() throws Exception {
        // Cleared so the player script must be fetched again during this scrape.
        YTD.playerPrefs.edit().clear().apply();
        scrape(CIPHERED);
        assertTrue(YTD.playerPrefs.getString("jsPl", "").contains("function decrypt"));

        DownloadChunk[] chunks = tap("VIDEO");
        assertNotNull(chunks);
        long id = chunks[0].getId();
        long size = site.mediaBytes(CIPHERED, 18).length;
        // Three chunks of size / 3 each under integer division; 1000 bytes would give 333.
        assertEquals(3, chunks.length);
        assertEquals(3, YTD.downloadPrefs.getInt(id + "_chunksTotal", 0));
        assertEquals(size / 3, YTD.downloadPrefs.getLong(id + "_chunksSizeL", 0));
        assertEquals(size, YTD.downloadPrefs.getLong(id + "_totalFileSizeL", 0));
        // The stored link carries a sig parameter, so the cipher was resolved before downloading.
        assertTrue(YTD.downloadPrefs.getString(id + "_link", "").contains("&sig="));

        await(() -> status(id).equals("VIDEO COMPLETED"));
        File file = new File(chunks[0].getDirectory(), chunks[0].getFileName());
        // The joined chunks must match the served bytes exactly.
        assertArrayEquals(site.mediaBytes(CIPHERED, 18), Files.readAllBytes(file.toPath()));

        File thumb = new File(YTD.getAppContext().getDir("thumbs", 0), id + ".png");
        // The subtitle takes the video's filename with ".mp4" replaced by ".en.vtt".
        File vtt = new File(FormatsFragment.downloadDir, chunks[0].getFileName().replace(".mp4", ".en.vtt"));
        File square = new File(thumb.getParent(), id + "_sq.png");
        await(() -> thumb.exists() && vtt.exists() && square.exists());
        assertTrue(new String(Files.readAllBytes(vtt.toPath()), StandardCharsets.UTF_8).startsWith("WEBVTT"));
        BufferedImage squareImage = ImageIO.read(square);
        // The _sq thumbnail must have equal sides.
        assertEquals(squareImage.getWidth(), squareImage.getHeight());

        // Cleared so tap returns the new download's chunks and not the finished ones.
        DownloadRegistry.chunkMap.clear();
        long again = tap("VIDEO")[0].getId(); // the same format again: the file is replaced, not appended to
        await(() -> status(again).equals("VIDEO COMPLETED"));
        assertArrayEquals(site.mediaBytes(CIPHERED, 18), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void videoOnly1080pFetchesTheAudioTrackForTheMux() throws Exception {
        scrape(PLAIN);

        DownloadChunk[] chunks = tap("VIDEO-FF-1080p");
        long id = chunks[0].getId();
        // The audio track's link is stored under the video's id for pass 1.
        assertTrue(YTD.downloadPrefs.getString(id + "_ao-link", "").contains("itag=140"));
        // The size the mux waits for equals format 140's served length.
        assertEquals(site.mediaBytes(PLAIN, 140).length, FormatsFragment.audioToMuxSize);

        // pass 1 downloads the audio track under the same id, pass 2 queues the mux; the subtitles
        // take the mux output's name
        String muxName = chunks[0].getFileName().replace(".mp4", "_MUX");
        File mux = new File(FormatsFragment.downloadDir, muxName + ".mp4");
        File vtt = new File(FormatsFragment.downloadDir, muxName + ".de.vtt");
        // The entry's type becomes VIDEO-MUX, and the mux output must be non-empty.
        await(() -> status(id).equals("VIDEO-MUX COMPLETED") && mux.length() > 0 && vtt.exists());
    }

    @Test
    public void unreadablePageShowsAnErrorPopup() throws Exception {
        // An id the server does not serve, so the page cannot be read.
        scrape("NoSuchVideo");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(YTD.getAppContext().getString(R.string.formats_scrape_error),
                ((TextView) dialog.findViewById(R.id.msg)).getText().toString());
        // A failed scrape leaves the list empty.
        assertEquals(0, list().getCount());
    }

    @Test
    public void newRequestCancelsTheRunningScrape() throws Exception {
        request(PLAIN);
        // The first task is kept before the next scrape replaces the static field.
        AsyncTask<String, Void, String> first = FormatsFragment.scrapeTask;
        scrape(CIPHERED);

        // The first task was cancelled, and only the second video's title reached the screen.
        assertTrue(first.isCancelled());
        assertEquals("Guitar Lesson for Beginners",
                ((TextView) fragment.getView().findViewById(R.id.formats_title)).getText().toString());
    }

    @Test
    public void downloadWaitsForTheStoragePermission() throws Exception {
        scrape(PLAIN);
        // Denied after scraping, so the list is filled but the download cannot start.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        assertEquals(null, tap("AUDIO-ONLY"));
        // The tap asks for the permission with request code 95 instead of downloading.
        assertEquals(95, shadowOf(controller.get()).getLastRequestedPermission().requestCode);
    }
}
