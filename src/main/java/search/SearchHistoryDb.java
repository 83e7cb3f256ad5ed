/*
 * Static fields carry the search state across fragment instances and are shared with SearchTask,
 * PublishDatesTask and the click listeners, which reach the live fragment through instance. A
 * search records its query in the history table, clears the adapter and runs a fresh SearchTask,
 * while setUiState mirrors state onto the controls whenever a view exists. Database use follows
 * the order open(), then getHistory, showHistory or clearAll, then close(), because every query
 * goes through the single database field.
 */
package search;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.SearchResult;
import app.logging.AppLog;
import app.storage.MediaUtils;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/* The search tab: a query box (the past queries as suggestions), the search toggle, the last-search and
   sort buttons, eight filter buttons and the results list. It also keeps the past queries in an SQLite
   database, reached through the live fragment, "instance": open(), getHistory(), clearAll(), close(). */

public class SearchHistoryDb extends Fragment {

    // Told when the user picks a sort order; the main activity implements it
    public interface SortListener {
        void onSortChanged();
    }

    static final String logTag = "q";

    /**
     * Eight ids in the order the filter listeners are built in onCreateView; both arrays must keep
     * the same length and order.
     */
    private static final int[] filterButtonIds = {R.id.search_filter_a, R.id.search_filter_b,
            R.id.search_filter_c, R.id.search_filter_d, R.id.search_filter_e, R.id.search_filter_f,
            R.id.search_filter_g, R.id.search_filter_h};

    /**
     * Every button of the sort dialog; showSortDialog gives each a SortButtonClickListener.
     */
    static final int[] sortButtonIds = {R.id.button_sort_original, R.id.button_sort_by_name_asc,
            R.id.button_sort_by_name_desc, R.id.button_sort_by_duration_asc, R.id.button_sort_by_duration_desc,
            R.id.button_sort_by_publishing_asc, R.id.button_sort_by_publishing_desc};

    /**
     * The static search methods below act through it and need it set.
     */
    public static SearchHistoryDb instance;
    public static SortListener sortListener;

    static int state = 11; // 10 = searching, 11 = idle
    static SearchTask searchTask;
    static PublishDatesTask publishDatesTask;
    static SearchAdapter searchAdapter;
    static ProgressBar progressBar;
    static int resultBlock;
    static List sortedItems = new ArrayList(); // the video results in the order of the site

    final String videoUrlPrefix = "https://www.youtube.com/watch?v=";
    final String reelUrlPrefix = "https://www.youtube.com/shorts/";
    final List<String> resultIds = new ArrayList<>();
    boolean publishDates;
    /**
     * Id of the sort button last applied, -1 before any; showSortDialog disables that button and
     * PublishDatesTask skips it.
     */
    int sortType = -1;
    View sortView; // the open sort dialog's content, null when none is open

    private SQLiteDatabase database;
    private AutoCompleteTextView queryView;
    private Button toggleButton;
    private Button sortButton;
    /**
     * Params of the last search, reused by reopenSearch; empty after a plain search.
     */
    private String lastParams = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // a search started by an earlier tab could not show its results here
        if (searchTask != null) searchTask.cancel(true);
        if (publishDatesTask != null) publishDatesTask.cancel(true);
        // Reset to idle because state is static and may still say searching from the cancelled
        // task.
        state = 11;
        publishDates = YTD.settings.getBoolean("enable_publ_dates", false);
        // Never executed; it gives cancelSearch a non-null task before the first search.
        searchTask = new SearchTask(this);
        searchAdapter = new SearchAdapter(requireContext(), false);
        searchAdapter.setItemClickListener(new SearchItemClickListener(this));
        searchAdapter.setItemLongClickListener(new SearchItemLongClickListener(this));
        // A copy, so later changes to the adapter's list do not alter this one.
        sortedItems = new ArrayList(searchAdapter.getVideoItems());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        queryView = view.findViewById(R.id.search_query);
        toggleButton = view.findViewById(R.id.search_toggle);
        sortButton = view.findViewById(R.id.search_sort);
        progressBar = view.findViewById(R.id.search_progress);

        RecyclerView list = view.findViewById(R.id.search_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(searchAdapter);

        // Any editor action starts a search, or cancels one that is running, and is reported as
        // handled.
        queryView.setOnEditorActionListener((v, actionId, event) -> {
            startSearch();
            return true;
        });
        toggleButton.setOnClickListener(new ToggleSearchClickListener(this));
        view.findViewById(R.id.search_reopen).setOnClickListener(new ReopenSearchClickListener(this));
        sortButton.setOnClickListener(v -> showSortDialog());

        View.OnClickListener[] filters = {new ThisYearFilterListener(this), new ShortFilterListener(this),
                new LongFilterListener(this), new FourKFilterListener(this), new HdFilterListener(this),
                new ThreeDFilterListener(this), new ThreeSixtyFilterListener(this), new CreativeCommonsFilterListener(this)};
        // Pairs filterButtonIds[i] with filters[i], so the two orders decide which button sends
        // which params.
        for (int i = 0; i < filters.length; i++) view.findViewById(filterButtonIds[i]).setOnClickListener(filters[i]);

        // The database is opened only to fill the suggestions and closed again at once.
        open();
        showHistory();
        close();

        view.post(new SearchRunnable());
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        // the results shown are kept for the next start
        boolean saved = !searchAdapter.isEmpty() && searchAdapter.saveItems();
        if (!saved) searchAdapter.clearDatabase();
        YTD.settings.edit().putBoolean("SEARCH_DB_SAVED", saved).apply();
        AppLog.debug("search results saved: " + saved, logTag);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A newer fragment may already have replaced instance; it is then left alone.
        if (instance == this) instance = null;
    }

    boolean isActive() {
        return isAdded() && getView() != null;
    }

    // state 10 = searching: the toggle stops the search, the filter and sort buttons wait, and the list is
    // hidden (SearchTask fills it from its own thread and tells the list once, at the end); 11 = idle
    static void setUiState(int newState) {
        // State is stored even without a view, so resetSearch can apply it to the next one.
        state = newState;
        if (instance == null || instance.getView() == null) return;
        boolean idle = newState == 11;
        instance.requireView().findViewById(R.id.search_list).setVisibility(idle ? View.VISIBLE : View.GONE);
        instance.toggleButton.setText(idle ? R.string.search_start : R.string.search_stop);
        for (int id : filterButtonIds) instance.requireView().findViewById(id).setEnabled(idle);
        // Sorting needs results: enabled only when idle and the adapter has items.
        instance.sortButton.setEnabled(idle && !searchAdapter.isEmpty());
    }

    // Shows the current state on the controls of a view just made
    static void resetSearch() {
        setUiState(state);
        // A spinning bar shows only while searching; progressBar must already be set by
        // onCreateView.
        progressBar.setIndeterminate(state == 10);
        progressBar.setVisibility(state == 10 ? View.VISIBLE : View.GONE);
    }

    static void searchWithParams(String params) {
        // Uses the live fragment's query box text; the filter listeners pass their fixed params,
        // startSearch passes none.
        instance.search(instance.queryView.getText().toString(), params);
    }

    // Searches the title ("search similar"); showTitle puts it in the query box
    static void searchWithParamsAndTitle(String params, boolean showTitle, String title) {
        // false keeps AutoCompleteTextView from filtering and opening the suggestion dropdown.
        if (showTitle) instance.queryView.setText(title, false);
        instance.search(title, params);
    }

    // Searches again the newest query of the history, with the last filter
    static void reopenSearch() {
        instance.open();
        String[] history = instance.getHistory();
        instance.close();
        if (history.length == 0) return;
        // history[0] is the newest query because getHistory orders by _id descending.
        instance.queryView.setText(history[0], false);
        instance.search(history[0], instance.lastParams);
    }

    void startSearch() {
        // The same control starts and stops: while searching it cancels, otherwise it searches the
        // box text without params.
        if (state == 10) cancelSearch();
        else searchWithParams("");
    }

    void cancelSearch() {
        // Cancels the date lookup too, as its results belong to the search being stopped.
        searchTask.cancel(true);
        if (publishDatesTask != null) publishDatesTask.cancel(true);
    }

    @SuppressLint("NotifyDataSetChanged")
    private void search(String query, String params) {
        query = query.trim();
        // Whitespace-only queries are dropped, and a second search cannot start while one runs.
        if (query.isEmpty() || state == 10) return;
        lastParams = params;
        AppLog.debug("searching \"" + query + "\" " + params, logTag);

        open();
        ContentValues values = new ContentValues();
        values.put("query", query);
        // query is UNIQUE, so an old entry is deleted and re-inserted with a new AUTOINCREMENT
        // _id: history [b, a] becomes [a, b] after searching a again.
        database.insertWithOnConflict("history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        showHistory();
        close();

        if (publishDatesTask != null) publishDatesTask.cancel(true);
        searchAdapter.clearItems();
        searchAdapter.notifyDataSetChanged();
        // A new task each time, since an AsyncTask can be executed only once.
        searchTask = new SearchTask(this);
        // The argument is the encoded query plus params, e.g. query cats dogs with params P gives
        // cats%20dogs followed by P.
        searchTask.execute((Object[]) new String[]{Uri.encode(query) + params});
    }

    @SuppressLint("NotifyDataSetChanged")
    void applySort(int sortOption) {
        sortType = sortOption;
        // Sorts a copy so sortedItems keeps the site order for later sorts.
        List sorted = new ArrayList(sortedItems);
        Collections.sort(sorted, new ResultComparator(sortedItems, sortOption));
        searchAdapter.clearItems();
        for (Object item : sorted) searchAdapter.addItem((SearchResult) item);
        searchAdapter.notifyDataSetChanged();
    }

    @SuppressLint("InflateParams")
    private void showSortDialog() {
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_search_sort, null);
        // Date sorting needs the setting on and any date task finished; a task still running
        // leaves the date buttons dimmed until its onPostExecute enables them on sortView.
        boolean datesReady = publishDates
                && (publishDatesTask == null || publishDatesTask.getStatus() == AsyncTask.Status.FINISHED);
        for (int id : sortButtonIds) {
            Button button = view.findViewById(id);
            button.setOnClickListener(new SortButtonClickListener(this, button, view));
            boolean dateButton = id == R.id.button_sort_by_publishing_asc || id == R.id.button_sort_by_publishing_desc;
            // The current sort's button is disabled, except the original-order one, which stays
            // usable.
            boolean enabled = (id != sortType || id == R.id.button_sort_original) && (!dateButton || datesReady);
            button.setEnabled(enabled);
            button.setAlpha(enabled ? 1.0F : 0.25F);
        }
        CheckBox remember = view.findViewById(R.id.sort_remember);
        remember.setChecked(YTD.settings.getBoolean("SEARCH_SORT_TYPE_REM", false));

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.search_sort);
        builder.setView(view);
        builder.setPositiveButton(R.string.dialogs_positive, new SortRememberDialogListener(this, remember));
        // Cleared on dismiss so PublishDatesTask does not touch a closed dialog's views.
        builder.setOnDismissListener(dialog -> sortView = null);
        // Set before showing, so a date task finishing while the dialog is open can enable its
        // buttons.
        sortView = view;
        MediaUtils.showBuilder(requireActivity(), builder);
    }

    // The query box suggests the past queries (the database must be open)
    private void showHistory() {
        if (queryView == null || getContext() == null) return;
        queryView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, getHistory()));
    }

    public void open() {
        // Each call opens a new handle into the single field; close() must follow before the next
        // open.
        database = YTD.getAppContext().openOrCreateDatabase("search_history.db", Context.MODE_PRIVATE, null);
        // Creates the table on first use; UNIQUE on query lets search() replace a repeated query.
        database.execSQL("CREATE TABLE IF NOT EXISTS history (_id INTEGER PRIMARY KEY AUTOINCREMENT, query TEXT NOT NULL UNIQUE)");
    }

    // The past queries, newest first
    public String[] getHistory() {
        try (Cursor cursor = database.query("history", new String[]{"query"}, null, null, null, null, "_id DESC")) {
            String[] history = new String[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) history[i] = cursor.getString(0);
            return history;
        }
    }

    /**
     * Deletes every row, then refreshes the suggestions; the database must be open.
     */
    public void clearAll() {
        database.delete("history", null, null);
        showHistory();
    }

    public void close() {
        database.close();
    }
}
