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
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.data.SearchResult;
import app.formats.FormatsFragment;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;
import caldalio.youtube.downloader._MainActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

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
    static final String TIMELAPSE = "Mountain Sunrise Timelapse", LAKE = "Mountain Lake Walk",
            SHORT = "Sunrise Guitar Short", LESSON = "Guitar Lesson for Beginners";

    /** Sees every page the app asks for; serves `page` for the search page when set. */
    static class Requests extends ResponseCache {
        final List<String> urls = new ArrayList<>();
        String page;

        @Override
        public synchronized CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
            urls.add(uri.toString());
            if (page == null || !uri.getPath().equals("/results")) return null;
            return new java.net.SecureCacheResponse() {
                public Map<String, List<String>> getHeaders() {
                    Map<String, List<String>> h = new java.util.HashMap<>();
                    h.put(null, List.of("HTTP/1.1 200 OK"));
                    return h;
                }
                public InputStream getBody() {
                    return new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8));
                }
                public String getCipherSuite() { return "TLS_AES_128_GCM_SHA256"; }
                public List<Certificate> getLocalCertificateChain() { return null; }
                public List<Certificate> getServerCertificateChain() { return List.of(); }
                public Principal getPeerPrincipal() { return null; }
                public Principal getLocalPrincipal() { return null; }
            };
        }

        @Override
        public CacheRequest put(URI uri, URLConnection conn) {
            return null;
        }

        synchronized String lastSearch() {
            for (int i = urls.size() - 1; i >= 0; i--) if (urls.get(i).contains("/results?")) return urls.get(i);
            return "";
        }
    }

    VideoSite site;
    ActivityController<_MainActivity> controller;
    SearchHistoryDb tab;
    final Requests requests = new Requests();

    @Before
    public void setUp() {
        site = VideoSite.start();
        ResponseCache.setDefault(requests);
        controller = Robolectric.buildActivity(_MainActivity.class).setup();
        tab = SearchHistoryDb.instance;
    }

    @After
    public void tearDown() {
        ResponseCache.setDefault(null);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    View view(int id) {
        return tab.requireView().findViewById(id);
    }

    void click(int id) throws InterruptedException {
        view(id).performClick();
        await(() -> SearchHistoryDb.searchTask.getStatus() == AsyncTask.Status.FINISHED);
    }

    void search(String query) throws InterruptedException {
        ((AutoCompleteTextView) view(R.id.search_query)).setText(query, false);
        click(R.id.search_toggle);
    }

    List<String> shown(Function<SearchResult, String> what) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < SearchHistoryDb.searchAdapter.getItemCount(); i++) {
            out.add(what.apply(SearchHistoryDb.searchAdapter.getItem(i)));
        }
        return out;
    }

    static List<String> titles(List<SearchResult> results) {
        List<String> out = new ArrayList<>();
        for (SearchResult r : results) out.add(r.getTitle());
        return out;
    }

    String[] history() {
        tab.open();
        String[] h = tab.getHistory();
        tab.close();
        return h;
    }

    String popupTitle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void searchListsVideosShelvesAndShortsAndKeepsTheQuery() throws Exception {
        YTD.settings.edit().putBoolean("enable_shorts", true).apply();
        search("guitar");
        search("sunrise");

        assertEquals(List.of(TIMELAPSE, "More from Nature Lens", LAKE, "Shorts", SHORT), shown(SearchResult::getTitle));
        assertEquals(List.of("0:08", "", "0:05", "", "0:12"), shown(SearchResult::getDuration));
        assertEquals("https://www.youtube.com/shorts/Sh0rTcL1p9x", SearchHistoryDb.searchAdapter.getItem(4).getUrl());
        RecyclerView list = (RecyclerView) view(R.id.search_list);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(TIMELAPSE, ((TextView) list.getChildAt(0).findViewById(R.id.search_title)).getText().toString());
        assertArrayEquals(new String[]{"sunrise", "guitar"}, history());
        assertEquals("Search", ((TextView) view(R.id.search_toggle)).getText().toString());
    }

    @Test
    public void noResultsAndUnreadablePageShowTheirPopups() throws Exception {
        search("zzzz");
        assertEquals(YTD.getAppContext().getString(R.string.no_results), popupTitle());
        assertEquals(0, SearchHistoryDb.searchAdapter.getItemCount());

        // a page whose entries have unexpected types
        requests.page = "{\"contents\":[{\"videoRenderer\":{\"videoId\":\"x\",\"title\":\"plain\"}}]},"
                + "{\"continuationItemRenderer\":{}}";
        ShadowAlertDialog.reset();
        search("mountain");
        assertEquals(YTD.getAppContext().getString(R.string.no_results), popupTitle());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith(YTD.getAppContext().getString(R.string.generic_error)));
    }

    @Test
    public void eachFilterSearchesAgainWithItsValue() throws Exception {
        search("mountain");
        int[] buttons = {R.id.search_filter_a, R.id.search_filter_b, R.id.search_filter_c, R.id.search_filter_d,
                R.id.search_filter_e, R.id.search_filter_f, R.id.search_filter_g, R.id.search_filter_h};
        String[] sp = {"EgQIBRAB", "EgQQARgB", "EgQQARgC", "EgQQAXAB", "EgQQASAB", "EgQQATgB", "EgQQAXgB", "EgQQATAB"};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            assertTrue(requests.lastSearch(), requests.lastSearch().endsWith("search_query=mountain&sp=" + sp[i]));
        }
        // Creative Commons: only the timelapse
        assertEquals(List.of(TIMELAPSE), shown(SearchResult::getTitle));

        _MainActivity activity = controller.get();
        assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.menu_search_filter, 0));
        await(() -> SearchHistoryDb.searchTask.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(requests.lastSearch().endsWith("&sp=EgIQAQ"));
        assertEquals(List.of(TIMELAPSE, LAKE), shown(SearchResult::getTitle));
    }

    @Test
    public void toggleCancelsOrStartsAndReopenRepeatsTheLastSearch() throws Exception {
        ((AutoCompleteTextView) view(R.id.search_query)).setText("mountain", false);
        view(R.id.search_toggle).performClick();
        assertEquals("Stop", ((TextView) view(R.id.search_toggle)).getText().toString());
        assertFalse(view(R.id.search_filter_a).isEnabled());
        view(R.id.search_toggle).performClick();
        await(() -> SearchHistoryDb.searchTask.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(SearchHistoryDb.searchTask.isCancelled());
        assertEquals(11, SearchHistoryDb.state);
        assertTrue(view(R.id.search_filter_a).isEnabled());

        YTD.settings.edit().putBoolean("enable_publ_dates", true).apply();
        search("mountain");
        assertEquals(AsyncTask.Status.RUNNING, SearchHistoryDb.publishDatesTask.getStatus());
        view(R.id.search_toggle).performClick();
        assertTrue(SearchHistoryDb.publishDatesTask.isCancelled());

        click(R.id.search_filter_h);
        ((AutoCompleteTextView) view(R.id.search_query)).setText("something else", false);
        click(R.id.search_reopen);
        assertEquals("mountain", ((TextView) view(R.id.search_query)).getText().toString());
        assertTrue(requests.lastSearch().endsWith("search_query=mountain&sp=EgQQATAB"));
        assertEquals(List.of(TIMELAPSE), shown(SearchResult::getTitle));
    }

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
        assertFalse(dialog.findViewById(R.id.button_sort_by_publishing_asc).isEnabled());
        assertFalse(dialog.findViewById(R.id.button_sort_by_publishing_desc).isEnabled());

        Comparator<SearchResult> byName = Comparator.comparing(r -> r.getTitle().toLowerCase());
        Comparator<SearchResult> byLength = Comparator.comparingInt(SearchResult::getDurationSeconds);
        List<SearchResult> original = new ArrayList<>(SearchHistoryDb.sortedItems);
        Object[][] cases = {{R.id.button_sort_by_name_asc, byName}, {R.id.button_sort_by_name_desc, byName.reversed()},
                {R.id.button_sort_by_duration_asc, byLength}, {R.id.button_sort_by_duration_desc, byLength.reversed()},
                {R.id.button_sort_original, null}};
        for (Object[] c : cases) {
            View button = dialog.findViewById((Integer) c[0]);
            button.performClick();
            List<SearchResult> expected = new ArrayList<>(original);
            if (c[1] != null) expected.sort((Comparator<SearchResult>) c[1]);
            assertEquals(titles(expected), shown(SearchResult::getTitle));
            assertEquals(c[1] == null, button.isEnabled());
        }
        assertEquals(List.of(TIMELAPSE, LAKE, SHORT), shown(SearchResult::getTitle));

        dialog.findViewById(R.id.button_sort_by_name_desc).performClick();
        ((android.widget.CheckBox) dialog.findViewById(R.id.sort_remember)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(YTD.settings.getBoolean("SEARCH_SORT_TYPE_REM", false));
        search("sunrise");
        assertEquals(List.of(SHORT, TIMELAPSE, LAKE), shown(SearchResult::getTitle));
    }

    @Test
    public void publishDatesAreFilledAndEnableTheDateSort() throws Exception {
        YTD.settings.edit().putBoolean("enable_publ_dates", true).apply();
        search("mountain");
        await(() -> SearchHistoryDb.publishDatesTask.getStatus() == AsyncTask.Status.FINISHED);

        List<String> dates = new ArrayList<>();
        for (videosite.Video v : site.catalogue()) {
            if (v.title().startsWith("Mountain")) dates.add(v.publishDate().toString());
        }
        assertEquals(dates, shown(SearchResult::getPublishedDate));
        AlertDialog dialog = openSort();
        dialog.findViewById(R.id.button_sort_by_publishing_asc).performClick();
        assertEquals(List.of(LAKE, TIMELAPSE), shown(SearchResult::getTitle));
        assertFalse(dialog.findViewById(R.id.button_sort_by_publishing_asc).isEnabled());
        assertTrue(dialog.findViewById(R.id.button_sort_by_publishing_desc).isEnabled());
    }

    void longPress(int position, int entry) {
        RecyclerView list = (RecyclerView) view(R.id.search_list);
        list.getChildAt(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(entry);
    }

    @Test
    public void longPressSearchesSimilarSharesAndCopiesTheLink() throws Exception {
        search("mountain");
        String url = "https://www.youtube.com/watch?v=Ze5Hw2Yt8Ku";

        longPress(1, 1);
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(url, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        longPress(1, 2);
        ClipboardManager clipboard = (ClipboardManager) YTD.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(YTD.getAppContext().getString(R.string.link_copied), ShadowToast.getTextOfLatestToast());

        longPress(1, 0);
        await(() -> SearchHistoryDb.searchTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(LAKE, ((TextView) view(R.id.search_query)).getText().toString());
        assertTrue(requests.lastSearch().endsWith("search_query=Mountain%20Lake%20Walk&sp=EgIQAQ"));
        assertEquals(List.of(LAKE), shown(SearchResult::getTitle));
    }

    @Test
    public void tapOpensTheVideoInTheFormatsTab() throws Exception {
        search("guitar");
        ((RecyclerView) view(R.id.search_list)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertEquals(1, ((ViewPager2) controller.get().findViewById(R.id.main_pager)).getCurrentItem());
        await(() -> FormatsFragment.scrapeTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals("https://www.youtube.com/watch?v=Bq7LmT0zR4c", requests.urls.get(requests.urls.size() - 1));
        assertEquals(LESSON, ((TextView) FormatsFragment.getInstance().requireView().findViewById(R.id.formats_title))
                .getText().toString());
    }

    @Test
    public void resultsAreRestoredOnTheNextStart() throws Exception {
        search("mountain");
        controller.pause().stop();
        assertTrue(YTD.settings.getBoolean("SEARCH_DB_SAVED", false));
        controller.destroy();

        controller = Robolectric.buildActivity(_MainActivity.class).setup();
        tab = SearchHistoryDb.instance;
        assertEquals(List.of(TIMELAPSE, LAKE), shown(SearchResult::getTitle));
        assertEquals(2, ((RecyclerView) view(R.id.search_list)).getAdapter().getItemCount());
    }

    @Test
    public void settingsClearSearchHistory() throws Exception {
        search("mountain");
        caldalio.youtube.downloader.SettingsActivity settings =
                Robolectric.buildActivity(caldalio.youtube.downloader.SettingsActivity.class).setup().get();
        android.preference.PreferenceFragment screen =
                (android.preference.PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        android.preference.Preference clear = screen.findPreference("clear_search_history");

        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        assertEquals(YTD.getAppContext().getString(R.string.clear_search_history_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(0, history().length);
        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        assertEquals(YTD.getAppContext().getString(R.string.clear_search_history_no_joy), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void parsingDurationsShelvesAndMalformedEntries() throws Exception {
        SearchTask task = new SearchTask(tab);
        assertEquals("0:45", task.parseDuration("Clip - 45 seconds - play Short"));
        assertEquals("3:00", task.parseDuration("Clip - 3 minutes - play Short"));
        assertEquals("1:01", task.parseDuration("Clip - 1 minute, 1 second - play Short"));
        assertEquals("", task.parseDuration("Clip without a length"));

        search("sunrise"); // shorts off: no reel shelf
        assertEquals(List.of(TIMELAPSE, "More from Nature Lens", LAKE), shown(SearchResult::getTitle));

        requests.page = "{\"contents\":[{\"videoRenderer\":{\"videoId\":\"broken\"}},{\"videoRenderer\":"
                + "{\"videoId\":\"Ok123456789\",\"title\":{\"runs\":[{\"text\":\"Good\"}]},\"lengthText\":{\"simpleText\":\"1:02\"},"
                + "\"shortViewCountText\":{\"simpleText\":\"5 views\"},\"publishedTimeText\":{\"simpleText\":\"today\"},"
                + "\"ownerText\":{\"runs\":[{\"text\":\"Someone\"}]}}}]},{\"continuationItemRenderer\":{}}";
        search("good");
        assertEquals(List.of("Good"), shown(SearchResult::getTitle));
        assertEquals(List.of("5 views \u25AA today"), shown(SearchResult::getViews));
    }
}
