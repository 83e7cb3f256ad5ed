package videosite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.storage.ContentFetcher;
import app.storage.JsDecipher;
import app.storage.MediaUtils;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stand-in site, fetched over HTTPS through the app's own fetcher, decipher and JSON reader. */
@RunWith(RobolectricTestRunner.class)
public class VideoSiteTest {
    static VideoSite site;
    final ContentFetcher fetcher = new ContentFetcher();

    @BeforeClass
    public static void startSite() {
        site = VideoSite.start();
    }

    @AfterClass
    public static void stopSite() {
        site.stop();
    }

    private JSONObject playerResponse(String id) throws Exception {
        String page = fetcher.fetch("https://www.youtube.com/watch?v=" + id);
        return new JSONObject(MediaUtils.extractGroup(page, "ytInitialPlayerResponse = (\\{.*\\});", 1));
    }

    private static HttpURLConnection open(String url, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) c.setRequestProperty("Range", range);
        return c;
    }

    private static byte[] body(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void searchListsTheCatalogueMatchesNarrowedByFilters() {
        String page = fetcher.fetch("https://www.youtube.com/results?hl=en&search_query=guitar");
        assertTrue(page.contains("{\"contents\":[{\"videoRenderer\":{\"videoId\":\"Bq7LmT0zR4c\""));
        assertTrue(page.contains("{\"reelItemRenderer\":{\"videoId\":\"Sh0rTcL1p9x\""));
        assertTrue(page.contains("},{\"continuationItemRenderer\""));
        assertFalse(page.contains("Xk3vN9pQ2aA"));

        // upload date "this year": the 500-day-old walk drops out; HD (a 1080p track): it drops out too
        String year = fetcher.fetch("https://www.youtube.com/results?search_query=mountain&sp=EgQIBRAB");
        String hd = fetcher.fetch("https://www.youtube.com/results?search_query=mountain&sp=EgQQASAB");
        String all = fetcher.fetch("https://www.youtube.com/results?search_query=mountain&sp=EgIQAQ");
        for (String p : new String[]{year, hd, all}) assertTrue(p.contains("\"videoId\":\"Xk3vN9pQ2aA\""));
        assertFalse(year.contains("Ze5Hw2Yt8Ku") || hd.contains("Ze5Hw2Yt8Ku"));
        assertTrue(all.contains("Ze5Hw2Yt8Ku"));

        // long videos (over 20 min): none in the catalogue, so no entries and nothing to continue
        String none = fetcher.fetch("https://www.youtube.com/results?search_query=mountain&sp=EgQQARgC");
        assertTrue(none.contains("\"contents\":[]") && !none.contains("continuationItemRenderer"));
    }

    @Test
    public void cipheredFormatPlaysAfterThePlayerScriptDeciphersIt() throws Exception {
        Video v = site.catalogue().get(1);
        assertTrue(v.ciphered());
        JSONObject response = playerResponse(v.id());
        assertEquals(v.title(), response.getJSONObject("videoDetails").getString("title"));
        assertEquals(v.publishDate().toString(), response.getJSONObject("microformat")
                .getJSONObject("playerMicroformatRenderer").getString("publishDate"));

        JSONObject format = response.getJSONObject("streamingData").getJSONArray("adaptiveFormats").getJSONObject(0);
        String cipher = format.getString("signatureCipher");
        String s = URLDecoder.decode(MediaUtils.extractGroup(cipher, "s=([^&]*)", 1), "UTF-8");
        String url = URLDecoder.decode(MediaUtils.extractGroup(cipher, "url=([^&]*)", 1), "UTF-8");
        String page = fetcher.fetch("https://www.youtube.com/watch?v=" + v.id());
        String script = fetcher.fetch("https://www.youtube.com" + MediaUtils.extractGroup(page, "\"jsUrl\":\"([^\"]+)\"", 1));
        String sig = JsDecipher.decipherWithScript(s, script);

        assertEquals(403, open(url, null).getResponseCode());
        assertEquals(403, open(url + "&sig=" + s, null).getResponseCode());
        HttpURLConnection c = open(url + "&sig=" + sig, null);
        assertEquals(200, c.getResponseCode());
        byte[] media = site.mediaBytes(v.id(), format.getInt("itag"));
        assertEquals(format.getString("contentLength"), String.valueOf(media.length));
        assertArrayEquals(media, body(c));
    }

    @Test
    public void mediaAnswersRangesAndRefusesExpiredOrUnknownLinks() throws Exception {
        Video v = site.catalogue().get(0);
        JSONObject format = playerResponse(v.id()).getJSONObject("streamingData").getJSONArray("formats").getJSONObject(0);
        String url = format.getString("url");
        byte[] media = site.mediaBytes(v.id(), 18);
        assertEquals(new String(media, StandardCharsets.UTF_8), fetcher.fetch(url));

        HttpURLConnection part = open(url, "bytes=100-199");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 100-199/" + media.length, part.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(media, 100, 200), body(part));
        HttpURLConnection tail = open(url, "bytes=" + (media.length - 10) + "-");
        assertArrayEquals(Arrays.copyOfRange(media, media.length - 10, media.length), body(tail));
        assertEquals(416, open(url, "bytes=" + media.length + "-").getResponseCode());

        assertEquals(403, open(url.replaceFirst("expire=\\d+", "expire=1000"), null).getResponseCode());
        assertEquals(404, open(url.replace("itag=18", "itag=22"), null).getResponseCode());
        assertEquals(404, open(url.replace(v.id(), "00000000000"), null).getResponseCode());
    }

    @Test
    public void captionsThumbnailAndUpdateDataComeFromTheCatalogue() throws Exception {
        Video v = site.catalogue().get(0);
        JSONObject track = playerResponse(v.id()).getJSONObject("captions")
                .getJSONObject("playerCaptionsTracklistRenderer").getJSONArray("captionTracks").getJSONObject(0);
        String vtt = fetcher.fetch(track.getString("baseUrl"));
        assertTrue(vtt.startsWith("WEBVTT"));
        assertTrue(vtt.contains(track.getJSONObject("name").getString("simpleText") + ": " + v.title()));
        assertEquals("", fetcher.fetch("https://www.youtube.com/api/timedtext?v=" + v.id() + "&lang=xx"));

        HttpURLConnection c = open("https://i.ytimg.com/vi/" + v.id() + "/mqdefault.jpg", null);
        assertEquals("image/jpeg", c.getContentType());
        BufferedImage thumb = ImageIO.read(c.getInputStream());
        assertEquals(320, thumb.getWidth());

        site.setUpdateVersion("1.2.0", "1.3.0");
        JSONObject update = new JSONObject(fetcher.fetch("https://updates.example.org/ytd/update.json"));
        assertEquals("1.2.0", update.getString("version"));
        assertEquals("1.3.0", update.getString("betaVersion"));
        assertTrue(update.getString("changelog").contains("1.2.0"));
    }
}
