/*
 * Runs one search in the background: it fetches the results page, cuts the embedded JSON block out
 * with a regex and turns its entries into SearchResult rows in results. onPreExecute resets the
 * sort and reads the publish-dates setting; doInBackground returns 1000 when rows were found, 999
 * when none were or the block failed to parse, and 666 on an unexpected exception. showResults
 * then copies the rows into the shared adapter. Parsing also fills fragment.resultIds with each
 * video URL, later handed to a PublishDatesTask when publish dates are on.
 */
package search;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.view.View;

import app.data.SearchResult;
import app.logging.AppLog;
import app.storage.ContentFetcher;
import app.storage.MediaUtils;
import app.storage.PopUpDialog;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;
import caldalio.youtube.downloader._MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchTask extends AsyncTask {
    final SearchHistoryDb fragment;
    /**
     * The results parsed in the background; showResults hands them to the adapter on the UI thread.
     */
    final List<SearchResult> results = new ArrayList<>();

    public SearchTask(SearchHistoryDb fragment) {
        this.fragment = fragment;
    }

    /**
     * Reapplies the sort saved in SEARCH_SORT_TYPE only while SEARCH_SORT_TYPE_REM is on; -2 means
     * no sort was saved, and the two publishing-date sorts are never reapplied here.
     */
    private void applySavedSort() {
        if (YTD.settings.getBoolean("SEARCH_SORT_TYPE_REM", false)) {
            int sort = YTD.settings.getInt("SEARCH_SORT_TYPE", -2);
            if (sort == -2) return;

            else if (sort == R.id.button_sort_by_publishing_asc
                    || sort == R.id.button_sort_by_publishing_desc) {
                return;
            }
            else {
                fragment.applySort(sort);
            }
        }
    }

    /**
     * For each top-level entry holding a reelShelfRenderer, adds a header row with the shelf title
     * and then the shelf's reel items; an entry without the renderer or title adds nothing, while
     * a missing items array leaves the header row on its own.
     */
    private void parseReelShelves(JSONArray contents) throws JSONException {
        String shelfTitle;
        for (int i = 0; i < contents.length(); i++) {
            JSONObject entry = contents.getJSONObject(i);
            JSONObject reelShelfRenderer;
            try {
                reelShelfRenderer = (JSONObject) entry.get("reelShelfRenderer");
                shelfTitle = (String) ((JSONObject) reelShelfRenderer.get("title")).get("simpleText");
                AppLog.verbose("##> shelf \"" + shelfTitle + "\" found", SearchHistoryDb.logTag);
                SearchResult header = new SearchResult(shelfTitle, "", "", "", "", "", true);
                results.add(header);
                parseReelItems(reelShelfRenderer.getJSONArray("items"));
            } catch (JSONException e) {
                // not a reel shelf: skip this entry
            }
        }
    }

    /**
     * Turns each reelItemRenderer into a row built from the reel URL prefix, the headline as the
     * title, the view count text and a duration parsed from the accessibility label. An item
     * missing a key logs a warning and is skipped, but its URL is added to resultIds before the
     * other keys are read, so it stays there.
     */
    private void parseReelItems(JSONArray reelItems) throws JSONException {
        AppLog.debug("search results block: " + SearchHistoryDb.resultBlock + " - entries: " + reelItems.length(), SearchHistoryDb.logTag);
        // resultBlock, reset to 1 by parseResults, numbers each parsed block in the debug log.
        SearchHistoryDb.resultBlock++;
        for (int i = 0; i < reelItems.length(); i++) {
            JSONObject reelItem = reelItems.getJSONObject(i);

            try {
                JSONObject reelItemRenderer;
                reelItemRenderer = (JSONObject) reelItem.get("reelItemRenderer");

                String id = reelItemRenderer.getString("videoId");
                String url = fragment.reelUrlPrefix.concat(id);

                fragment.resultIds.add(url);

                String title = (String) ((JSONObject) reelItemRenderer.get("headline")).get("simpleText");
                String viewCount = (String) ((JSONObject) reelItemRenderer.get("viewCountText")).get("simpleText");
                String accessibilityLabel = (String) ((JSONObject) ((JSONObject) reelItemRenderer
                        .get("accessibility"))
                        .get("accessibilityData"))
                        .get("label");
                String duration = parseDuration(accessibilityLabel);
                // Reel rows carry an empty publishing date.
                String publishingDate = "";
                SearchResult sr = new SearchResult(title, url, id, duration, publishingDate, viewCount, false);

                results.add(sr);

            } catch (JSONException e){
                AppLog.warn("JSONException: " + e.getMessage() + "; skipping entry " + i, SearchHistoryDb.logTag);
                // Skip this item
            }
        }
    }

    /**
     * Same pattern as parseReelShelves for shelfRenderer entries: a header row with the shelf
     * title, then the items of the shelf's vertical list parsed as videos. If content or the list
     * is missing after the title is read, the header row is still kept.
     */
    private void parseShelves(JSONArray contents) throws JSONException {
        String shelfTitle;
        for (int i = 0; i < contents.length(); i++) {
            JSONObject entry = contents.getJSONObject(i);
            JSONObject shelfRenderer;
            try {
                shelfRenderer = (JSONObject) entry.get("shelfRenderer");
                shelfTitle = (String) ((JSONObject) shelfRenderer.get("title")).get("simpleText");
                AppLog.verbose("##> shelf \"" + shelfTitle  + "\" found", SearchHistoryDb.logTag);
                SearchResult header = new SearchResult(shelfTitle, "", "", "", "", "", true);
                results.add(header);
                JSONObject content = (JSONObject) shelfRenderer.get("content");
                JSONObject verticalListRenderer = (JSONObject) content.get("verticalListRenderer");
                JSONArray items = verticalListRenderer.getJSONArray("items");
                parseVideoItems(items);
            } catch (JSONException e) {
                // not a shelf: skip this entry
            }
        }
    }

    /**
     * Turns each videoRenderer into a row: the title and uploader come from the first element of
     * their runs arrays, the length text becomes the duration and the short view count becomes the
     * views text. Entries of other kinds, such as shelves when this walks the top-level contents,
     * log a warning and are skipped, after their URL, if any, is already in resultIds.
     */
    private void parseVideoItems(JSONArray items) throws JSONException {
        AppLog.debug("search results block: " + SearchHistoryDb.resultBlock + " - entries: " + items.length(), SearchHistoryDb.logTag);
        SearchHistoryDb.resultBlock++;
        for (int i = 0; i < items.length(); i++) {
            JSONObject el = items.getJSONObject(i);

            try {
                JSONObject videoRenderer;
                videoRenderer = (JSONObject) el.get("videoRenderer");

                String id = videoRenderer.getString("videoId");
                String url = fragment.videoUrlPrefix.concat(id);

                fragment.resultIds.add(url);

                String title = (String) ((JSONObject) ((JSONObject) videoRenderer.get("title")).getJSONArray("runs").get(0)).get("text");
                String duration = (String) ((JSONObject) videoRenderer.get("lengthText")).get("simpleText");
                String viewsFull = (String) ((JSONObject) videoRenderer.get("shortViewCountText")).get("simpleText");
                // With publish dates off, the relative publish time is appended after a small
                // square separator, so views text V and time T give "V ▪ T"; with them on,
                // PublishDatesTask is started from showResults instead.
                if (!fragment.publishDates) {
                    Object timeAgo = ((JSONObject) videoRenderer.get("publishedTimeText")).get("simpleText");
                    viewsFull = viewsFull + " \u25AA " + timeAgo;
                }
                String uploader = (String) ((JSONObject) ((JSONObject) videoRenderer.get("ownerText")).getJSONArray("runs").get(0)).get("text");
                SearchResult sr = new SearchResult(title, url, id, duration, uploader, viewsFull, false);

                results.add(sr);

            } catch (JSONException e){
                AppLog.warn("JSONException: " + e.getMessage() + "; skipping entry " + i, SearchHistoryDb.logTag);
                // Skip this entry
            }
        }
    }

    // Returns 1000 when results were found, 999 otherwise
    private int parseResults(String url) {
        SearchHistoryDb.resultBlock = 1;

        ContentFetcher fetcher = new ContentFetcher();
        String webPageSource = fetcher.fetch(url);

        // Greedy pattern: group 1 starts at a contents array whose first entry is a video, reel
        // shelf or searchPyvRenderer and runs to the last point followed by a
        // continuationItemRenderer entry; that text is then parsed as a single JSON object.
        String contentBlockRegex = "(\\{\\\"contents\\\":\\[\\{\\\"(reelShelfRenderer|videoRenderer|searchPyvRenderer)\\\".*)\\},\\{\\\"continuationItemRenderer\\\"";
        String contentBlockGroup = MediaUtils.extractGroup(webPageSource, contentBlockRegex, 1);

        JSONArray contents;
        try {
            JSONObject obj = new JSONObject(contentBlockGroup);
            contents = obj.getJSONArray("contents");
            // Cleared only after the block parses, so a failed parse keeps the previous run's ids.
            fragment.resultIds.clear();

            AppLog.verbose("##> main results", SearchHistoryDb.logTag);
            // All three passes walk the same top-level array and each picks its own entry kind, so
            // results hold top-level videos first, then each shelf's header and videos, then reel
            // shelves when shorts are enabled.
            parseVideoItems(contents);
            parseShelves(contents);
            if (YTD.settings.getBoolean("enable_shorts", false)){
                // Parse shorts if enabled
                parseReelShelves(contents);
            }
        } catch (JSONException e) {
            AppLog.warn("Exception parsing search json: " + e.getMessage(), SearchHistoryDb.logTag);
            return 999;
        }

        // A block that parses but yields no rows reports 999, the same as a parse failure.
        if (!results.isEmpty()) {
            return 1000;
        } else {
            AppLog.debug(" ==== No search results ====", SearchHistoryDb.logTag);
            return 999;
        }
    }

    @SuppressLint("DefaultLocale")
    public String parseDuration(String rawDuration) {
        int minutes = 0;
        int seconds = 0;

        String regexSingleValue = "(\\u00A0–|-)\\s?(\\d{1,2})\\s?(\\w+)\\s?(\\u00A0–|-)";

        Pattern pattern = Pattern.compile(regexSingleValue);
        Matcher matcher = pattern.matcher(rawDuration);

        if (matcher.find()) {
            minutes = Integer.parseInt(Objects.requireNonNull(matcher.group(2)));
            // values from 10 up are taken as seconds
            if (minutes >= 10) {
                seconds = minutes;
                minutes = 0;
            }
        }
        else {
            String regexMinuteAndSecond = "(\\u00A0–|-)\\s?1\\s?\\w+\\s?.?\\s?1\\s?\\w+\\s?(\\u00A0–|-)";
            pattern = Pattern.compile(regexMinuteAndSecond);
            matcher = pattern.matcher(rawDuration);

            if (matcher.find()) {
                minutes = 1;
                seconds = 1;
            }
            else {
                AppLog.debug("No duration matched: " + rawDuration, SearchHistoryDb.logTag);
                return "";
            }
        }

        return String.format("%d:%02d", minutes, seconds);
    }

    /**
     * Builds the results URL from the default locale and the query as given, and maps any
     * exception escaping parseResults to 666.
     */
    protected Integer runSearch(String... params) {
        String query = params[0];
        String url = "https://www.youtube.com/results?hl=" + Locale.getDefault().toString() + "&search_query=" + query;

        try{
            return parseResults(url);
        } catch (Exception e) {
            AppLog.error(SearchHistoryDb.logTag, "Search Exception @parse", e);
            return 666; //unexpected
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return runSearch((String[]) params);
    }

    /**
     * Runs instead of onPostExecute after a cancel, so the parsed rows are never added; it hides
     * the progress bar, sets the UI back to state 11 and sets the same action items as a
     * successful search.
     */
    @Override
    protected void onCancelled() {
        AppLog.debug("onCancelled()", SearchHistoryDb.logTag);
        MediaUtils.hideProgress(SearchHistoryDb.progressBar);
        SearchHistoryDb.setUiState(11);
        _MainActivity.setActionItems(
                true,
                false,
                false,
                false
        );
    }

    @Override
    protected void onPostExecute(Object result) {
        showResults((Integer) result);
    }

    /**
     * Rows are added to the adapter even when the fragment is no longer active; the UI updates,
     * popups and follow-up tasks below run only while it is.
     */
    protected void showResults(Integer result) {
        for (SearchResult sr : results) {
            SearchHistoryDb.searchAdapter.addItem(sr);
        }
        if (fragment.isActive()) {
            SearchHistoryDb.progressBar.setVisibility(View.GONE);
            SearchHistoryDb.progressBar.setIndeterminate(false);
            SearchHistoryDb.setUiState(11);

            if (result == 999) {
                AppLog.debug("_RESULT_EMPTY", SearchHistoryDb.logTag);
                PopUpDialog.create().show(
                        fragment.getString(R.string.no_results),
                        "",
                        0,
                        fragment.getActivity()
                );
            }

            if (result == 666) {
                AppLog.warn("_RESULT_ERROR", SearchHistoryDb.logTag);
                PopUpDialog.create().show(
                        fragment.getString(R.string.no_results),
                        YTD.getAppContext().getString(R.string.generic_error) + "\n" + YTD.getAppContext().getString(R.string.try_again),
                        1,
                        fragment.getActivity()
                );
            }

            if (result == 1000) {
                AppLog.debug("_RESULT_OK", SearchHistoryDb.logTag);
                _MainActivity.setActionItems(
                        true,
                        false,
                        false,
                        false
                );
            }

            // Only the last position is announced as inserted, however many rows were added.
            SearchHistoryDb.searchAdapter.notifyItemInserted(SearchHistoryDb.searchAdapter.getItemCount()-1);
            // The snapshot of video rows is taken before applySavedSort can reorder anything.
            SearchHistoryDb.sortedItems = new ArrayList<>(SearchHistoryDb.searchAdapter.getVideoItems());

            AppLog.debug("Showing publishing dates for search results: " + fragment.publishDates, SearchHistoryDb.logTag);
            if (fragment.publishDates) {
                SearchHistoryDb.publishDatesTask = new PublishDatesTask(fragment);
                // The URLs are passed in the order parsing added them.
                SearchHistoryDb.publishDatesTask.execute(fragment.resultIds.toArray(new String[0]));
            }

            applySavedSort();
        }
    }

    @Override
    protected void onPreExecute() {
        // -1 clears the current sort before each search, and publishDates is read once here and
        // then governs both parsing and showResults for this run.
        fragment.sortType = -1;
        fragment.publishDates = YTD.settings.getBoolean("enable_publ_dates", false);

        if (fragment.isActive()) {
            // State 10 is held while the search runs; showResults and onCancelled set it back to
            // 11.
            SearchHistoryDb.setUiState(10);

            SearchHistoryDb.progressBar.setVisibility(View.VISIBLE);
            SearchHistoryDb.progressBar.setIndeterminate(true);
            SearchHistoryDb.progressBar.setProgress(0);
        }
    }
}
