/*
 * Drives the search tab hosted by _MainActivity under Robolectric: it types queries, clicks
 * buttons and waits for SearchHistoryDb's static searchTask or publishDatesTask to finish before
 * reading the static searchAdapter. A Requests cache, installed as the process default, records
 * every URL the app fetches and can replace the results page with a fixed body, which is how the
 * malformed-page checks feed exact JSON. Each test starts the VideoSite, installs the cache,
 * builds the activity and takes the tab from SearchHistoryDb.instance. await, click and search
 * idle the main looper while background tasks run, so they must run on the test thread.
 */
package search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.data.SearchResult;
import app.formats.FormatsFragment;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.SettingsActivity;
import caldalio.youtube.downloader.YTD;
import caldalio.youtube.downloader._MainActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.SecureCacheResponse;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import videosite.VideoSite;

/** The search tab as the main activity hosts it, against the video site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchTabTest {
    /**
     * Titles the result lists are compared against in several tests.
     */
    static final String TIMELAPSE = "Mountain Sunrise Timelapse", LAKE = "Mountain Lake Walk",
            SHORT = "Sunrise Guitar Short";

    /** Sees every page the app asks for; serves `page` for the search page when set. */
    static class Requests extends ResponseCache {
        /**
         * Every URI passed to get, in request order; lastSearch scans it from the end.
         */
        final List<String> urls = new ArrayList<>();
        /**
         * While null, get returns null for every request, so the normal response is used.
         */
        String page;

        @Override
        public synchronized CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
            urls.add(uri.toString());
            // Only the /results path is replaced, so watch pages and other URLs still reach the
            // normal response.
            if (page == null || !uri.getPath().equals("/results")) return null;
            Map<String, List<String>> head = new HashMap<>();
            // The null key carries the status line, as URLConnection header maps do.
            head.put(null, List.of("HTTP/1.1 200 OK"));
            // A secure response, so HTTPS connections accept it; getBody makes a fresh stream on
            // each call, so the same page can serve any number of searches.
            return new SecureCacheResponse() {
                public Map<String, List<String>> getHeaders() { return head; }
                public InputStream getBody() { return new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8)); }
                public String getCipherSuite() { return "TLS_AES_128_GCM_SHA256"; }
                public List<Certificate> getLocalCertificateChain() { return null; }
                public List<Certificate> getServerCertificateChain() { return List.of(); }
                public Principal getPeerPrincipal() { return null; }
                public Principal getLocalPrincipal() { return null; }
            };
        }

        @Override
        public CacheRequest put(URI uri, URLConnection conn) { return null; }

        synchronized String lastSearch() {
            // Returns the newest search URL, for example the one ending in a filter's &sp= value
            // after a filter click, or "" when no search was made.
            for (int i = urls.size() - 1; i >= 0; i--) if (urls.get(i).contains("/results?")) return urls.get(i);
            return "";
        }
    }

    VideoSite site;
    ActivityController<_MainActivity> controller;
    SearchHistoryDb tab;
    Requests requests = new Requests();

    @Before
    public void setUp() {
        // The cache is installed before the activity is built, so requests made during startup are
        // recorded too; instance is read only after setup().
        site = VideoSite.start();
        ResponseCache.setDefault(requests);
        controller = Robolectric.buildActivity(_MainActivity.class).setup();
        tab = SearchHistoryDb.instance;
    }

    @After
    public void tearDown() { ResponseCache.setDefault(null); }

    /**
     * Polls done for up to 30 seconds. Each round advances the main looper 50 ms so results posted
     * from background tasks are delivered, then sleeps 10 ms to give those tasks time. A final
     * idle runs anything posted just before done turned true.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * requireView throws once the fragment has no view, so lookups fail loudly instead of
     * returning null.
     */
    View view(int id) { return tab.requireView().findViewById(id); }

    void click(int id) throws InterruptedException {
        view(id).performClick();
        // Waits on whatever searchTask the click left behind, so every click routed through here
        // must lead to a search.
        await(() -> SearchHistoryDb.searchTask.getStatus() == AsyncTask.Status.FINISHED);
    }

    /**
     * Sets the query with filtering off so the autocomplete list does not open, then presses the
     * toggle and waits.
     */
    void search(String query) throws InterruptedException {
        ((AutoCompleteTextView) view(R.id.search_query)).setText(query, false);
        click(R.id.search_toggle);
    }

    /**
     * Maps each adapter item through what, in order, for example to a title or a duration.
     */
    List<String> shown(Function<SearchResult, String> what) {
        return IntStream.range(0, SearchHistoryDb.searchAdapter.getItemCount())
                .mapToObj(i -> what.apply(SearchHistoryDb.searchAdapter.getItem(i))).collect(Collectors.toList());
    }

    String popupTitle() {
        // Idles 100 ms first so a dialog posted by the task gets shown; returns null when none is
        // showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void searchListsVideosShelvesAndShortsAndKeepsTheQuery() throws Exception {
        YTD.settings.edit().putBoolean("enable_shorts", true).apply();
        ((AutoCompleteTextView) view(R.id.search_query)).setText("guitar", false);
        view(R.id.search_toggle).performClick();
        SearchHistoryDb.searchTask.get(); // parsed in the background: the list changes on the UI thread only
        // get() waits only for the background work, so until the main looper runs, the adapter is
        // still empty.
        assertEquals(0, SearchHistoryDb.searchAdapter.getItemCount());
        await(() -> SearchHistoryDb.searchTask.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(SearchHistoryDb.searchAdapter.getItemCount() > 0);
        // With shorts enabled, "sunrise" gives two videos with a channel shelf between them and a
        // Shorts header before the short; the header rows have empty durations.
        search("sunrise");

        assertEquals(List.of(TIMELAPSE, "More from Nature Lens", LAKE, "Shorts", SHORT), shown(SearchResult::getTitle));
        assertEquals(List.of("0:08", "", "0:05", "", "0:12"), shown(SearchResult::getDuration));
        // The short's link uses the shorts path, not a watch link.
        assertEquals("https://www.youtube.com/shorts/Sh0rTcL1p9x", SearchHistoryDb.searchAdapter.getItem(4).getUrl());
        RecyclerView list = (RecyclerView) view(R.id.search_list);
        // The first row's title view proves the list has actually been laid out, not only filled.
        assertEquals(TIMELAPSE, ((TextView) list.getChildAt(0).findViewById(R.id.search_title)).getText().toString());
        // History lists queries newest first, so "sunrise" comes before "guitar".
        tab.open();
        assertArrayEquals(new String[]{"sunrise", "guitar"}, tab.getHistory());
        tab.close();

        search("sunrise guitar"); // the only hit is a short
        assertEquals(List.of("Shorts", SHORT), shown(SearchResult::getTitle));
    }

    @Test
    public void noResultsAndUnreadablePageShowTheirPopups() throws Exception {
        search("zzzz");
        // A query with no hits shows the no_results dialog.
        assertEquals(YTD.getAppContext().getString(R.string.no_results), popupTitle());

        // a page whose entries have unexpected types
        requests.page = "{\"itemSectionRenderer\":{\"contents\":[{\"videoRenderer\":{\"videoId\":\"x\",\"title\":\"plain\"}}]}},"
                + "{\"continuationItemRenderer\":{}}";
        // Reset so the dialog read next comes from this search, not from the earlier no-results
        // one.
        ShadowAlertDialog.reset();
        search("mountain");
        // An unreadable page also uses no_results as its title, but its message starts with
        // generic_error.
        assertEquals(YTD.getAppContext().getString(R.string.no_results), popupTitle());
        assertTrue(((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.msg)).getText().toString()
                .startsWith(YTD.getAppContext().getString(R.string.generic_error)));
    }

    @Test
    public void eachFilterSearchesAgainWithItsValue() throws Exception {
        search("mountain");
        // Buttons and sp values pair by index: clicking buttons[i] must request a URL ending in
        // sp[i].
        int[] buttons = {R.id.search_filter_a, R.id.search_filter_b, R.id.search_filter_c, R.id.search_filter_d,
                R.id.search_filter_e, R.id.search_filter_f, R.id.search_filter_g, R.id.search_filter_h};
        String[] sp = {"EgQIBRAB", "EgQQARgB", "EgQQARgC", "EgQQAXAB", "EgQQASAB", "EgQQATgB", "EgQQAXgB", "EgQQATAB"};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            // The failure message is the URL that was actually requested.
            assertTrue(requests.lastSearch(), requests.lastSearch().endsWith("search_query=mountain&sp=" + sp[i]));
        }
        // Creative Commons: only the timelapse
        assertEquals(List.of(TIMELAPSE), shown(SearchResult::getTitle));

        // A PopupMenu supplies an empty Menu for the activity to fill with its options, and the
        // filter item is then invoked directly.
        Menu menu = new PopupMenu(controller.get(), view(R.id.search_list)).getMenu();
        controller.get().onCreateOptionsMenu(menu);
        assertTrue(menu.performIdentifierAction(R.id.menu_search_filter, 0));
        await(() -> SearchHistoryDb.searchTask.getStatus() == AsyncTask.Status.FINISHED);
        // The menu filter searches with &sp=EgIQAQ and gives both mountain videos again.
        assertTrue(requests.lastSearch().endsWith("&sp=EgIQAQ"));
        assertEquals(List.of(TIMELAPSE, LAKE), shown(SearchResult::getTitle));
    }

    @Test
    public void toggleCancelsOrStartsAndReopenRepeatsTheLastSearch() throws Exception {
        ((AutoCompleteTextView) view(R.id.search_query)).setText("mountain", false);
        view(R.id.search_toggle).performClick();
        // While the search runs, the toggle reads Stop and the filter buttons are disabled; a
        // second click cancels it and enables them again.
        assertEquals("Stop", ((TextView) view(R.id.search_toggle)).getText().toString());
        assertFalse(view(R.id.search_filter_a).isEnabled());
        view(R.id.search_toggle).performClick();
        await(() -> SearchHistoryDb.searchTask.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(SearchHistoryDb.searchTask.isCancelled());
        assertTrue(view(R.id.search_filter_a).isEnabled());

        // the publish dates task waits behind `hold`
        YTD.settings.edit().putBoolean("enable_publ_dates", true).apply();
        view(R.id.search_toggle).performClick();
        CountDownLatch hold = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so this blocking task keeps publishDatesTask
        // queued until countDown, which leaves time for the toggle to cancel it first.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try { hold.await(); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        });
        await(() -> SearchHistoryDb.searchTask.getStatus() == AsyncTask.Status.FINISHED);
        // The toggle, clicked while the dates task is held, cancels it, so both results keep empty
        // dates.
        view(R.id.search_toggle).performClick();
        hold.countDown();
        assertTrue(SearchHistoryDb.publishDatesTask.isCancelled());
        await(() -> SearchHistoryDb.publishDatesTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(List.of("", ""), shown(SearchResult::getPublishedDate));

        // After filter h, reopen ignores the edited field and repeats the last search with its
        // filter: "mountain" with filter h's sp value, which only the timelapse matches.
        click(R.id.search_filter_h);
        ((AutoCompleteTextView) view(R.id.search_query)).setText("something else", false);
        click(R.id.search_reopen);
        assertEquals("mountain", ((TextView) view(R.id.search_query)).getText().toString());
        assertTrue(requests.lastSearch().endsWith("search_query=mountain&sp=EgQQATAB"));
        assertEquals(List.of(TIMELAPSE), shown(SearchResult::getTitle));
    }

    /**
     * Opens the sort dialog and returns it; the test keeps clicking inside this same dialog.
     */
    AlertDialog openSort() {
        view(R.id.search_sort).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void sortButtonsOrderTheListAndRememberKeepsTheOrder() throws Exception {
        YTD.settings.edit().putBoolean("enable_shorts", true).apply();
        search("sunrise");
        AlertDialog dialog = openSort();
        // Both date sorts stay disabled when publish dates were not fetched.
        assertFalse(dialog.findViewById(R.id.button_sort_by_publishing_asc).isEnabled());
        assertFalse(dialog.findViewById(R.id.button_sort_by_publishing_desc).isEnabled());

        Comparator<SearchResult> byName = Comparator.comparing(r -> r.getTitle().toLowerCase());
        Comparator<SearchResult> byLength = Comparator.comparingInt(SearchResult::getDurationSeconds);
        // Order before any sort, used as the base that each expected list is sorted from; null in
        // cases means this original order.
        List<SearchResult> original = new ArrayList<>(SearchHistoryDb.sortedItems);
        Object[][] cases = {{R.id.button_sort_by_name_asc, byName}, {R.id.button_sort_by_name_desc, byName.reversed()},
                {R.id.button_sort_by_duration_asc, byLength}, {R.id.button_sort_by_duration_desc, byLength.reversed()},
                {R.id.button_sort_original, null}};
        for (Object[] c : cases) {
            View button = dialog.findViewById((Integer) c[0]);
            button.performClick();
            List<SearchResult> expected = new ArrayList<>(original);
            // List.sort is stable, so items with equal keys keep their original order in the
            // expected list.
            if (c[1] != null) expected.sort((Comparator<SearchResult>) c[1]);
            assertEquals(expected.stream().map(SearchResult::getTitle).collect(Collectors.toList()),
                    shown(SearchResult::getTitle));
            // A chosen sort disables its own button, while the original-order button stays enabled
            // after it is picked.
            assertEquals(c[1] == null, button.isEnabled());
        }

        // Name descending is chosen with Remember checked and confirmed, which stores
        // SEARCH_SORT_TYPE_REM. The next search then comes back Z to A by lowercase title:
        // "sunrise guitar short", then "mountain sunrise timelapse", then "mountain lake walk".
        dialog.findViewById(R.id.button_sort_by_name_desc).performClick();
        ((CheckBox) dialog.findViewById(R.id.sort_remember)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(YTD.settings.getBoolean("SEARCH_SORT_TYPE_REM", false));
        search("sunrise");
        assertEquals(List.of(SHORT, TIMELAPSE, LAKE), shown(SearchResult::getTitle));
    }

    @Test
    public void publishDatesAreFilledAndEnableTheDateSort() throws Exception {
        YTD.settings.edit().putBoolean("enable_publ_dates", true).apply();
        search("mountain");
        await(() -> SearchHistoryDb.publishDatesTask.getStatus() == AsyncTask.Status.FINISHED);

        // Expected dates come from the catalogue's Mountain entries in catalogue order and are
        // compared by their toString() text.
        assertEquals(site.catalogue().stream().filter(v -> v.title().startsWith("Mountain"))
                .map(v -> v.publishDate().toString()).collect(Collectors.toList()), shown(SearchResult::getPublishedDate));
        AlertDialog dialog = openSort();
        // Oldest first puts the lake walk before the timelapse, disables the chosen button and
        // enables the opposite one.
        dialog.findViewById(R.id.button_sort_by_publishing_asc).performClick();
        assertEquals(List.of(LAKE, TIMELAPSE), shown(SearchResult::getTitle));
        assertFalse(dialog.findViewById(R.id.button_sort_by_publishing_asc).isEnabled());
        assertTrue(dialog.findViewById(R.id.button_sort_by_publishing_desc).isEnabled());
    }

    /**
     * Long-presses the row at position and picks item entry from the dialog that opens: 0 searches
     * for similar videos, 1 shares, 2 copies the link.
     */
    void longPress(int position, int entry) {
        ((RecyclerView) view(R.id.search_list)).getChildAt(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
    }

    @Test
    public void longPressSearchesSimilarSharesAndCopiesTheLink() throws Exception {
        search("mountain");
        String url = "https://www.youtube.com/watch?v=Ze5Hw2Yt8Ku";

        longPress(1, 1);
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a share intent whose text is the video URL.
        assertEquals(url, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        longPress(1, 2);
        ClipboardManager clipboard = (ClipboardManager) YTD.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(YTD.getAppContext().getString(R.string.link_copied), ShadowToast.getTextOfLatestToast());

        longPress(1, 0);
        await(() -> SearchHistoryDb.searchTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(LAKE, ((TextView) view(R.id.search_query)).getText().toString());
        // Searching for similar videos uses the title, encoded with %20, together with the
        // &sp=EgIQAQ filter.
        assertTrue(requests.lastSearch().endsWith("search_query=Mountain%20Lake%20Walk&sp=EgIQAQ"));
        assertEquals(List.of(LAKE), shown(SearchResult::getTitle));
    }

    @Test
    public void tapOpensTheVideoInTheFormatsTab() throws Exception {
        search("guitar");
        ((RecyclerView) view(R.id.search_list)).getChildAt(0).performClick();
        // 300 ms lets the pager move to the formats page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // Page 1 is the formats tab; its scrape must fetch this video's watch page, which the
        // requests cache records.
        assertEquals(1, ((ViewPager2) controller.get().findViewById(R.id.main_pager)).getCurrentItem());
        await(() -> FormatsFragment.scrapeTask.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(requests.urls.contains("https://www.youtube.com/watch?v=Bq7LmT0zR4c"));
        assertEquals("Guitar Lesson for Beginners", ((TextView) FormatsFragment.getInstance().requireView().findViewById(R.id.formats_title))
                .getText().toString());
    }

    @Test
    public void resultsAreRestoredOnTheNextStart() throws Exception {
        search("mountain");
        // Stopping the activity saves the results and sets SEARCH_DB_SAVED; a fresh activity then
        // shows them without searching.
        controller.pause().stop();
        assertTrue(YTD.settings.getBoolean("SEARCH_DB_SAVED", false));
        controller.destroy();

        controller = Robolectric.buildActivity(_MainActivity.class).setup();
        // Read again because the new activity brings a new tab instance.
        tab = SearchHistoryDb.instance;
        assertEquals(List.of(TIMELAPSE, LAKE), shown(SearchResult::getTitle));
    }

    @Test
    public void settingsClearSearchHistory() throws Exception {
        search("mountain");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference clear = ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("clear_search_history");

        // The first clear reports success; the second finds nothing left and shows
        // clear_search_history_no_joy.
        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        assertEquals(YTD.getAppContext().getString(R.string.clear_search_history_ok), ShadowToast.getTextOfLatestToast());
        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        assertEquals(YTD.getAppContext().getString(R.string.clear_search_history_no_joy), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void parsingDurationsShelvesAndMalformedEntries() throws Exception {
        // parseDuration is called on a task that is never executed.
        SearchTask task = new SearchTask(tab);
        // Spoken lengths become m:ss: 45 seconds gives 0:45, 3 minutes gives 3:00, and 1 minute, 1
        // second gives 1:01; text with no length gives "".
        assertEquals("0:45", task.parseDuration("Clip - 45 seconds - play Short"));
        assertEquals("3:00", task.parseDuration("Clip - 3 minutes - play Short"));
        assertEquals("1:01", task.parseDuration("Clip - 1 minute, 1 second - play Short"));
        assertEquals("", task.parseDuration("Clip without a length"));

        search("sunrise"); // shorts off: no reel shelf
        assertEquals(List.of(TIMELAPSE, "More from Nature Lens", LAKE), shown(SearchResult::getTitle));

        // The first entry has no title and is dropped; the second is complete and becomes the only
        // result.
        requests.page = "{\"itemSectionRenderer\":{\"contents\":[{\"videoRenderer\":{\"videoId\":\"broken\"}},{\"videoRenderer\":"
                + "{\"videoId\":\"Ok123456789\",\"title\":{\"runs\":[{\"text\":\"Good\"}]},\"lengthText\":{\"simpleText\":\"1:02\"},"
                + "\"shortViewCountText\":{\"simpleText\":\"5 views\"},\"publishedTimeText\":{\"simpleText\":\"today\"},"
                + "\"ownerText\":{\"runs\":[{\"text\":\"Someone\"}]}}}]}},{\"continuationItemRenderer\":{}}";
        search("good");
        assertEquals(List.of("Good"), shown(SearchResult::getTitle));
        // The view count and the published time are joined by a small square.
        assertEquals(List.of("5 views \u25AA today"), shown(SearchResult::getViews));
    }
}
