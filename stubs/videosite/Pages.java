// Stand-in for the pages of the video site (www.youtube.com): the search results page, the watch page
// with its player response, the player script with its signature decipher function and the caption
// tracks. Not app code: every page is computed from the request and the catalogue (Video.CATALOGUE).
package videosite;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Pages {
    static final String SITE = "https://www.youtube.com";
    static final String MEDIA = "https://rr1---sn-stub.googlevideo.com/videoplayback";
    /** The player script's cipher: decrypt(s) runs these steps on the characters of s, in order. */
    private static final Object[][] CIPHER = {{"sw", 7}, {"rv", 0}, {"sp", 3}, {"sw", 23}};
    static final String PLAYER_SCRIPT = playerScript();
    static final String PLAYER_NAME = sha256(PLAYER_SCRIPT).substring(0, 8);

    private Pages() {
    }

    // ---- search results: ytInitialData with the entries in an itemSectionRenderer ----

    static String searchPage(String query, String sp) {
        List<String> words = words(query);
        Map<Integer, Integer> filters = new HashMap<>();
        int sort = decodeFilters(sp, filters);
        List<Video> hits = new ArrayList<>();
        for (Video v : Video.CATALOGUE) {
            // A hit needs every query word to begin some word of its title or author, so an empty
            // or symbols-only query finds nothing; the site's own search also looks beyond titles
            // and channel names.
            if (!words.isEmpty() && words.stream().allMatch(w -> words(v.title() + " " + v.author()).stream()
                    .anyMatch(t -> t.startsWith(w))) && passes(v, filters)) {
                hits.add(v);
            }
        }
        // Relevance counts only the query words found whole in the title, and equal counts keep
        // catalogue order because List.sort is stable; the site ranks on far more than this.
        Comparator<Video> order = sort == 2 ? Comparator.comparingInt(Video::daysAgo)
                : sort == 3 ? Comparator.comparingLong(Video::viewCount).reversed()
                : Comparator.comparingLong(v -> -words.stream().filter(w -> words(v.title()).contains(w)).count());
        hits.sort(order);

        // a plain query with a plain video entry also gets a shelf of the first hit's author's other videos after it,
        // and one with shorts a shorts shelf;
        // a filtered one lists every hit as a plain entry, as the site does
        List<Object> entries = new ArrayList<>();
        List<Object> reels = new ArrayList<>();
        for (Video v : hits) {
            if (v.isShort() && sp == null) reels.add(obj("reelItemRenderer", reelItem(v)));
            else entries.add(obj("videoRenderer", videoRenderer(v)));
        }
        if (sp == null && !entries.isEmpty()) {
            String author = hits.get(0).author();
            List<Object> more = new ArrayList<>();
            for (Video v : Video.CATALOGUE) {
                if (v.author().equals(author) && !v.isShort() && !hits.contains(v)) {
                    more.add(obj("videoRenderer", videoRenderer(v)));
                }
            }
            if (!more.isEmpty()) entries.add(obj("shelfRenderer", obj("title", text("More from " + author),
                    "content", obj("verticalListRenderer", obj("items", more)))));
        }
        if (!reels.isEmpty()) entries.add(obj("reelShelfRenderer", obj("title", text("Shorts"), "items", reels)));

        List<Object> sections = new ArrayList<>(List.of(obj("itemSectionRenderer", obj("contents", entries))));
        if (!entries.isEmpty()) {
            // This trigger has no continuation endpoint or token, unlike the site's, so a client
            // is given no further results page to request.
            sections.add(obj("continuationItemRenderer", obj("trigger", "CONTINUATION_TRIGGER_ON_ITEM_SHOWN")));
        }
        Object data = obj("estimatedResults", String.valueOf(hits.size()), "contents",
                obj("twoColumnSearchResultsRenderer", obj("primaryContents",
                        obj("sectionListRenderer", obj("contents", sections)))));
        return "<!DOCTYPE html><html><head><title>" + html(query) + " - YouTube</title></head><body>\n"
                + "<script>var ytInitialData = " + json(data) + ";</script>\n</body></html>\n";
    }

    /** Lower-case words of a text (letters and digits). */
    private static List<String> words(String s) {
        List<String> out = new ArrayList<>();
        for (String w : s.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!w.isEmpty()) out.add(w);
        }
        return out;
    }

    /**
     * Reads the &sp= value: base64 of a protobuf message whose field 1 is the sort order and field 2 the
     * filters (field number -> value: 1 upload date, 2 type, 3 duration, 4 HD, 5 subtitles, 6 Creative
     * Commons, 7 3D, 8 live, 14 4K, 15 360, 25 HDR, 26 VR180). Returns the sort order (0 = relevance).
     */
    static int decodeFilters(String sp, Map<Integer, Integer> filters) {
        if (sp == null) return 0;
        try {
            byte[] b = Base64.getDecoder().decode(sp.replace('-', '+').replace('_', '/').replace("=", ""));
            int[] pos = {0};
            int sort = 0;
            while (pos[0] < b.length) {
                int key = varint(b, pos);
                if (key == (1 << 3)) {
                    sort = varint(b, pos);
                } else if (key == (2 << 3 | 2)) {
                    int end = varint(b, pos) + pos[0];
                    while (pos[0] < end) {
                        int k = varint(b, pos);
                        if ((k & 7) != 0) return sort;
                        filters.put(k >>> 3, varint(b, pos));
                    }
                } else {
                    return sort;
                }
            }
            return sort;
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            return 0; // not a filter value the site knows: no narrowing
        }
    }

    private static int varint(byte[] b, int[] pos) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            byte x = b[pos[0]++];
            value |= (x & 0x7f) << shift;
            if (x >= 0) return value;
        }
    }

    /** Whether a video passes the filters the catalogue can tell; the others do not narrow. */
    private static boolean passes(Video v, Map<Integer, Integer> filters) {
        for (Map.Entry<Integer, Integer> f : filters.entrySet()) {
            int value = f.getValue();
            boolean ok;
            switch (f.getKey()) {
                case 1: ok = v.daysAgo() <= new int[]{0, 0, 0, 7, 31, 365}[Math.min(value, 5)]; break;
                case 2: ok = value == 1; break; // the site has videos only: no channels, playlists, movies
                case 3: ok = value == 1 ? v.lengthSeconds() < 240 : value == 2 ? v.lengthSeconds() > 1200
                        : v.lengthSeconds() >= 240 && v.lengthSeconds() <= 1200; break;
                case 4: ok = v.itags().contains(137); break;
                case 5: ok = !v.captions().isEmpty(); break;
                case 6: ok = v.creativeCommons(); break;
                case 7: case 8: case 14: case 15: case 25: case 26: ok = false; break; // none is 3D, live, 4K...
                default: ok = true;
            }
            if (!ok) return false;
        }
        return true;
    }

    private static Map<String, Object> videoRenderer(Video v) {
        return obj("videoId", v.id(), "thumbnail", obj("thumbnails", List.of(obj("url", thumbnailUrl(v),
                        "width", 320, "height", 180))),
                "title", obj("runs", List.of(obj("text", v.title()))),
                "lengthText", text(clock(v.lengthSeconds())),
                "shortViewCountText", text(shortCount(v.viewCount()) + " views"),
                "viewCountText", text(String.format(Locale.US, "%,d views", v.viewCount())),
                "publishedTimeText", text(ago(v.daysAgo())),
                "ownerText", obj("runs", List.of(obj("text", v.author()))));
    }

    private static Map<String, Object> reelItem(Video v) {
        int s = v.lengthSeconds();
        String length = s < 60 ? s + " seconds" : (s / 60) + " minute" + (s % 60 == 0 ? "" : ", " + s % 60 + " seconds");
        String views = shortCount(v.viewCount()) + " views";
        return obj("videoId", v.id(), "headline", text(v.title()), "viewCountText", text(views),
                "thumbnail", obj("thumbnails", List.of(obj("url", thumbnailUrl(v)))),
                "accessibility", obj("accessibilityData", obj("label", v.title() + " - " + length + " - play Short")));
    }

    static String thumbnailUrl(Video v) {
        return "https://i.ytimg.com/vi/" + v.id() + "/mqdefault.jpg";
    }

    private static String clock(int s) {
        return s >= 3600 ? String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format("%d:%02d", s / 60, s % 60);
    }

    /** 950, 48K, 1.2M, as the site shortens view counts. */
    private static String shortCount(long n) {
        String[] units = {"", "K", "M", "B"};
        int u = 0;
        double x = n;
        while (x >= 1000 && u < 3) {
            x /= 1000;
            u++;
        }
        String num = x < 10 && u > 0 ? String.format(Locale.US, "%.1f", Math.floor(x * 10) / 10) : String.valueOf((long) x);
        return num.replaceAll("\\.0$", "") + units[u];
    }

    private static String ago(int days) {
        int n = days < 7 ? days : days < 30 ? days / 7 : days < 365 ? days / 30 : days / 365;
        String unit = days < 7 ? "day" : days < 30 ? "week" : days < 365 ? "month" : "year";
        return days == 0 ? "today" : n + " " + unit + (n == 1 ? "" : "s") + " ago";
    }

    // ---- watch page: ytInitialPlayerResponse with the formats, captions and publish date ----

    static String watchPage(Video v) {
        long expire = Instant.now().getEpochSecond() + 6 * 3600;
        List<Object> formats = new ArrayList<>();
        List<Object> adaptive = new ArrayList<>();
        for (int itag : v.itags()) {
            long size = VideoSite.mediaFile(v, itag).length();
            String url = MEDIA + "?id=" + v.id() + "&itag=" + itag + "&expire=" + expire;
            Map<String, Object> f = obj("itag", itag);
            if (v.ciphered()) {
                f.put("signatureCipher", "s=" + scramble(signature(v.id(), itag, expire)) + "&sp=sig&url="
                        + URLEncoder.encode(url, StandardCharsets.UTF_8));
            } else {
                f.put("url", url);
            }
            f.put("mimeType", Video.mimeType(itag));
            f.put("bitrate", size * 8 / v.lengthSeconds());
            f.put("contentLength", String.valueOf(size));
            int h = Video.height(itag);
            if (h > 0) f.putAll(obj("width", (h * 16 / 9 + 1) & ~1, "height", h, "qualityLabel", h + "p"));
            if (itag == 18 || itag == 140 || itag == 251) {
                f.put("audioQuality", itag == 18 ? "AUDIO_QUALITY_LOW" : "AUDIO_QUALITY_MEDIUM");
            }
            f.put("approxDurationMs", String.valueOf(v.lengthSeconds() * 1000L));
            (itag == 18 ? formats : adaptive).add(f);
        }
        List<Object> tracks = new ArrayList<>();
        v.captions().entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(c -> tracks.add(obj(
                "baseUrl", SITE + "/api/timedtext?v=" + v.id() + "&lang=" + c.getKey() + "&fmt=vtt",
                "name", text(c.getValue()), "languageCode", c.getKey())));
        Map<String, Object> response = obj("playabilityStatus", obj("status", "OK"),
                "streamingData", obj("expiresInSeconds", "21600", "formats", formats, "adaptiveFormats", adaptive),
                "videoDetails", obj("videoId", v.id(), "title", v.title(), "lengthSeconds",
                        String.valueOf(v.lengthSeconds()), "author", v.author(), "viewCount",
                        String.valueOf(v.viewCount()), "thumbnail", obj("thumbnails",
                                List.of(obj("url", thumbnailUrl(v), "width", 320, "height", 180)))),
                "microformat", obj("playerMicroformatRenderer", obj("publishDate", v.publishDate().toString(),
                        "uploadDate", v.publishDate().toString())));
        if (!tracks.isEmpty()) {
            response.put("captions", obj("playerCaptionsTracklistRenderer", obj("captionTracks", tracks)));
        }
        // The jsUrl is /s/player/<name>/base.js, without the player variant and locale folders of
        // the site's usual path; the name is the first eight hex digits of the script's SHA-256,
        // so it stays the same unless CIPHER changes.
        return "<!DOCTYPE html><html><head><title>" + html(v.title()) + " - YouTube</title></head><body>\n"
                + "<script>ytcfg.set(" + json(obj("jsUrl", "/s/player/" + PLAYER_NAME + "/base.js")) + ");</script>\n"
                + "<script>var ytInitialPlayerResponse = " + json(response) + ";</script>\n</body></html>\n";
    }

    /** The media link's signature: what the player script's decrypt gives back from the scrambled s. */
    static String signature(String id, int itag, long expire) {
        return sha256("videosite/" + id + "/" + itag + "/" + expire).substring(0, 40);
    }

    /** Undoes CIPHER's steps in reverse order, so that decrypt(scramble(sig)) == sig. */
    static String scramble(String sig) {
        StringBuilder a = new StringBuilder(sig);
        for (int i = CIPHER.length - 1; i >= 0; i--) {
            int n = (Integer) CIPHER[i][1];
            switch ((String) CIPHER[i][0]) {
                case "rv": a.reverse(); break;
                case "sp": a.insert(0, sig.substring(sig.length() - n).toUpperCase(Locale.ROOT)); break;
                default: char c = a.charAt(0); a.setCharAt(0, a.charAt(n % a.length())); a.setCharAt(n % a.length(), c);
            }
        }
        return a.toString();
    }

    private static String playerScript() {
        StringBuilder steps = new StringBuilder();
        for (Object[] step : CIPHER) steps.append("Vs.").append(step[0]).append("(a,").append(step[1]).append(");");
        // The site's base.js is a large minified script whose decipher function has no fixed name
        // and must be located; here it is the only function and is named decrypt, and there is
        // nothing matching the site's transform of the n parameter.
        return "var Vs={rv:function(a){a.reverse()},\n"
                + "sw:function(a,b){var c=a[0];a[0]=a[b%a.length];a[b%a.length]=c},\n"
                + "sp:function(a,b){a.splice(0,b)}};\n"
                + "function decrypt(s){var a=s.split(\"\");" + steps + "return a.join(\"\")}\n";
    }

    // ---- captions: one WebVTT cue per two seconds of the video ----

    static String captions(Video v, String lang) {
        // Cue text is made from the track's language name, the title and a counter, not from
        // spoken words as on the site.
        StringBuilder out = new StringBuilder("WEBVTT\nKind: captions\nLanguage: " + lang + "\n");
        int cues = (v.lengthSeconds() + 1) / 2;
        for (int i = 0; i < cues; i++) {
            int end = Math.min(2 * i + 2, v.lengthSeconds());
            out.append(String.format("\n00:00:%02d.000 --> 00:00:%02d.000\n", 2 * i, end))
                    .append(v.captions().get(lang)).append(": ").append(v.title())
                    .append(" (").append(i + 1).append('/').append(cues).append(")\n");
        }
        return out.toString();
    }

    // ---- small JSON writer (the site's pages are one-line JSON inside HTML) ----

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static Map<String, Object> text(String s) {
        return obj("simpleText", s);
    }

    static String json(Object o) {
        if (o instanceof Map<?, ?> m) {
            StringBuilder b = new StringBuilder("{");
            m.forEach((k, v) -> b.append(b.length() > 1 ? "," : "").append(json(k)).append(':').append(json(v)));
            return b.append('}').toString();
        }
        if (o instanceof List<?> l) {
            StringBuilder b = new StringBuilder("[");
            l.forEach(v -> b.append(b.length() > 1 ? "," : "").append(json(v)));
            return b.append(']').toString();
        }
        if (!(o instanceof String s)) return String.valueOf(o);
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c == '<' || c == '>') b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String sha256(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", x));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
