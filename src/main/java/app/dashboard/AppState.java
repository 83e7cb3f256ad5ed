/*
 * Runs the dashboard list: it reads the entries of a JSON file into items, shows them through a
 * DashboardAdapter guarded by adapter.lock, and rebuilds them whenever a refresh broadcast arrives
 * while the fragment is resumed. A tap opens a dialog chosen by the entry's status, and its
 * listener classes call back into the item, file, tool and FFmpeg methods here, all of which act
 * on the static currentItem. Backup, restore and import start from codes given to startTool, and
 * the picker results come back in onActivityResult. Extraction, mp3 conversion and mux jobs keep
 * their state in instance fields set on the UI thread and read on a worker thread. The static
 * processing flag makes a new extraction or conversion be refused while a job runs.
 */
package app.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;
import caldalio.youtube.downloader._MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.formats.FormatsFragment;
import app.logging.AppLog;
import app.manager.DownloadChunk;
import app.manager.DownloadRegistry;
import app.storage.DownloadHistory;
import app.storage.MediaUtils;
import app.storage.ProcessMonitor;
import app.storage.StorageFileUtils;
import app.storage.UriPathResolver;

/**
 * The dashboard tab: the list of downloads, imports and FFmpeg jobs read from the dashboard JSON
 * file, its tools (backup, restore, import, clear, sort, filter), the item menu and file dialogs,
 * and the FFmpeg jobs started from them (audio extraction, mp3 conversion, mux).
 */
public class AppState extends Fragment implements OnItemClickListener, OnItemLongClickListener {
    public static final String LOG_TAG = AppState.class.getSimpleName();

    /**
     * Broadcast that triggers a refresh. onResume registers the receiver with the same action
     * written out as a literal, so the two strings must stay equal.
     */
    static final String ACTION_REFRESH = "example.youtube.downloader.ACTION_REFRESH_DASHBOARD";

    /** The live dashboard fragment. */
    public static AppState dashboard;
    /**
     * Replaced on every onCreateView. Its lock is taken around every change to items and to the
     * adapter's own lists.
     */
    public static DashboardAdapter adapter;
    /** The entry the item menu and the file dialogs act on. */
    public static DownloadItem currentItem;
    /** Set while an FFmpeg job runs (a dashboard job or one of YTD.taskQueue). */
    public static volatile boolean processing;
    /** The open file dialog of an entry; closed when a download completes under it. */
    public static AlertDialog fileManagerDialog;
    /** The UI-thread handler the download chunks post their progress to. */
    public static final Handler downloadHandler = new Handler(Looper.getMainLooper());
    /** The entry whose thumbnails a mux output inherits. */
    public static DownloadItem thumbsSource;

    /**
     * The full list read from dashboardSource. It is changed only under adapter.lock, and the
     * adapter may be showing a filtered subset of it.
     */
    final List<DownloadItem> items = new ArrayList<>();
    RecyclerView recyclerView;
    ProgressBar dashboardProgressBar;
    /** The JSON file the list is read from. */
    File dashboardSource;
    /**
     * Backups go to a YTD folder under the public Documents directory, which startTool creates on
     * demand.
     */
    File backupDir;
    OnItemClickListener itemClickListener;
    OnItemLongClickListener itemLongClickListener;
    /**
     * The id of the chosen sort button, or 0, the stored default. applySort treats 0 and any
     * unknown id as newest first.
     */
    int sortType;
    int[] sortButtonIds;
    /** The folder the tree picker (request 301) is asked for. */
    String treePath;

    // the FFmpeg job started from the dashboard
    long downloadId;
    /**
     * The output of the current job. muxVideo first stores the partner stream's file here;
     * prepareFfmpeg reads it and then replaces it with the mux output.
     */
    File outputFile;
    /**
     * The extra input and stream-mapping options that prepareFfmpeg builds for a mux.
     */
    String ffmpegArgs;
    boolean isConversion;
    String jobType;
    String itemTitle;
    String tagTitle;
    String tagArtist;
    String tagAlbum;
    String tagYear;
    String tagGenre;
    String muxTitle;
    File muxOutput;
    String muxFormat;
    boolean dualMux;
    /**
     * Copied into dualMux by prepareFfmpeg when the mux starts.
     */
    boolean removeAudioVideo;
    DownloadItem secondaryItem;
    /**
     * The output lines of the current job. Every reset, append and read synchronizes on this
     * builder.
     */
    private final StringBuilder ffmpegLog = new StringBuilder();
    /**
     * The looper of the thread that called startJob, which onFfmpegFinished quits. It is null
     * before the first job, or when that thread has no looper.
     */
    private volatile Looper workerLooper;

    private TextView statsView;
    private EditText filterInput;
    private View toolBar;
    private RefreshDashboardReceiver refreshReceiver;
    private ProgressBarReceiver progressBarReceiver;
    private FilterReceiver filterReceiver;
    private HideFilterReceiver hideFilterReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Publishes this instance to static callers such as setItemStatus, which refresh it only
        // when it is non-null.
        dashboard = this;
        dashboardSource = YTD.dashboardFile;
        backupDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "YTD");
        itemClickListener = this;
        itemLongClickListener = this;
        sortButtonIds = new int[]{R.id.sort_by_date, R.id.sort_by_name, R.id.sort_by_size, R.id.sort_by_type};
        // Restores the last sort choice, or 0 when none was ever saved.
        sortType = YTD.settings.getInt("DASHBOARD_SORT_TYPE", 0);
        // The receivers are created once here, then registered in onResume and unregistered in
        // onPause.
        refreshReceiver = new RefreshDashboardReceiver(this);
        progressBarReceiver = new ProgressBarReceiver(this);
        filterReceiver = new FilterReceiver(this);
        hideFilterReceiver = new HideFilterReceiver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        toolBar = view.findViewById(R.id.dashboard_tools);
        view.findViewById(R.id.dashboard_backup).setOnClickListener(new BackupClickListener(this));
        view.findViewById(R.id.dashboard_restore).setOnClickListener(new RestoreClickListener(this));
        view.findViewById(R.id.dashboard_import).setOnClickListener(new ImportClickListener(this));
        view.findViewById(R.id.dashboard_clear).setOnClickListener(new ClearDashboardClickListener(this));
        view.findViewById(R.id.dashboard_sort).setOnClickListener(v -> showSortDialog());
        statsView = view.findViewById(R.id.dashboard_stats);
        dashboardProgressBar = view.findViewById(R.id.dashboard_progress);
        filterInput = view.findViewById(R.id.dashboard_filter);
        // The filter runs only on an editor action such as pressing done, not on each keystroke.
        // Returning true consumes the action.
        filterInput.setOnEditorActionListener((v, actionId, event) -> {
            adapter.getFilter().filter(v.getText());
            return true;
        });
        recyclerView = view.findViewById(R.id.dashboard_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // A new adapter around the same items list. The static adapter now points at this view's
        // adapter, and both listeners are this fragment.
        adapter = new DashboardAdapter(items, recyclerView);
        adapter.setOnItemClickListener(itemClickListener);
        adapter.setOnItemLongClickListener(itemLongClickListener);
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Receivers live only between onResume and onPause, so broadcasts sent while paused are
        // missed. The refresh below catches up by reading the file again.
        register(refreshReceiver, "example.youtube.downloader.ACTION_REFRESH_DASHBOARD");
        register(progressBarReceiver, "example.youtube.downloader.ACTION_SET_DASHBOARD_PROGRESS_BAR");
        register(filterReceiver, "example.youtube.downloader.ACTION_SPAWN_DASHBOARD_FILTER");
        register(hideFilterReceiver, "example.youtube.downloader.ACTION_HIDE_DASHBOARD_FILTER");
        refreshDashboard(dashboardSource, false);
    }

    @Override
    public void onPause() {
        Context context = requireContext();
        // Each receiver was registered in onResume, so this pairing must stay balanced;
        // unregistering a receiver that is not registered throws.
        context.unregisterReceiver(refreshReceiver);
        context.unregisterReceiver(progressBarReceiver);
        context.unregisterReceiver(filterReceiver);
        context.unregisterReceiver(hideFilterReceiver);
        super.onPause();
    }

    private void register(BroadcastReceiver receiver, String action) {
        IntentFilter filter = new IntentFilter(action);
        // From API level TIRAMISU the receivers are declared not exported, so only broadcasts from
        // this app reach them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            requireContext().registerReceiver(receiver, filter);
        }
    }

    public boolean isActive() {
        // True only while the fragment is attached to an activity that is not finishing. Refreshes
        // are skipped otherwise.
        return isAdded() && getActivity() != null && !getActivity().isFinishing();
    }

    // ---------------------------------------------------------------- list

    void refreshDashboard() {
        refreshDashboard(dashboardSource, false);
    }

    void refreshDashboard(File source, boolean hard) {
        // source is recorded even when the fragment is inactive, so the refresh in the next
        // onResume reads the new file.
        dashboardSource = source;
        if (!isActive() || recyclerView == null) {
            return;
        }
        // The first visible position is taken before the rebuild so that RefreshRunnable can
        // scroll back to it. It is -1 when nothing is visible, and updateListAt ignores that.
        int position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        requireActivity().runOnUiThread(new RefreshRunnable(this, hard, position));
    }

    /** Reads the entries of dashboardSource into items, keeping the live progress of known ids' running jobs. */
    void beginRefresh() {
        String json;
        try {
            // A missing file reads as the empty object and gives an empty list. A read error is
            // logged and treated the same way.
            json = dashboardSource.exists()
                    ? new String(Files.readAllBytes(dashboardSource.toPath()), StandardCharsets.UTF_8) : "{}";
        } catch (IOException e) {
            AppLog.error(LOG_TAG, "unable to read " + dashboardSource, e);
            json = "{}";
        }
        // Stores the raw JSON text in DashboardData.content, even when it is the empty-object
        // fallback.
        DashboardData.content = json;
        // Indexes the current entries by id, so an entry still running keeps its downloaded bytes,
        // speed and ETA across a refresh instead of dropping to 0.
        Map<String, DownloadItem> old = new HashMap<>();
        for (DownloadItem item : items) {
            old.put(item.getId(), item);
        }
        List<DownloadItem> read = new ArrayList<>();
        try {
            JSONObject obj = new JSONObject(json);
            // Entries come in the JSONObject's key order, not in sorted order. endRefresh sorts
            // them again only when a remembered sort is set.
            Iterator<String> ids = obj.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                JSONObject e = obj.getJSONObject(id);
                String status = e.optString("status");
                DownloadItem prev = old.get(id);
                // a job of another type under the same id (the mp3 conversion of a download) starts at 0
                boolean live = prev != null && status.equals("IN_PROGRESS") && prev.getType().equals(e.optString("type"));
                // optString gives the empty string, and optInt and optLong give 0, for a missing
                // field, so a partial entry still yields an item.
                read.add(new DownloadItem(id, e.optString("type"), e.optString("ytid"), e.optInt("pos"), status,
                        e.optString("path"), e.optString("filename"), e.optString("basename"),
                        e.optString("audio_ext"), e.optLong("size"), live ? prev.getDownloadedBytes() : 0,
                        live ? prev.getSpeed() : 0, live ? prev.getEta() : 0));
            }
        } catch (JSONException e) {
            // A malformed entry stops the loop. The entries read before it are still shown and the
            // rest are dropped.
            AppLog.error(LOG_TAG, "JSONException reading the dashboard", e);
        }
        // The list is swapped in one step under the lock, so the adapter never sees it half
        // filled. The adapter is not notified here.
        synchronized (adapter.lock) {
            items.clear();
            items.addAll(read);
        }
    }

    /** Shows the whole list again (an active filter is applied again in endRefresh) at position. */
    void updateListAt(int position) {
        // Points the adapter back at the full list and drops its itemList, both under the lock.
        synchronized (adapter.lock) {
            adapter.items = items;
            adapter.itemList = null;
        }
        adapter.notifyDataSetChanged();
        // Position 0 needs no scroll. A position of -1, or one past a list that is now shorter, is
        // ignored.
        if (position > 0 && position < items.size()) {
            recyclerView.scrollToPosition(position);
        }
    }

    void endRefresh() {
        // Sorts again only when the user asked to remember the sort and it is not the default.
        // quiet is set, so no notification happens here.
        if (YTD.settings.getBoolean("DASHBOARD_SORT_TYPE_REM", false) && sortType != 0) {
            applySort(sortType, true);
        }
        // A hidden or empty filter is not reapplied.
        if (filterInput.getVisibility() == View.VISIBLE && filterInput.length() > 0) {
            adapter.getFilter().filter(filterInput.getText());
        }
    }

    void updateStats() {
        // Sums getTotalBytes over every entry, filtered or not. For example, three entries of 100,
        // 200 and 300 bytes give a count of 3 and a total of 600 bytes, formatted by MediaUtils.
        long total = 0;
        for (DownloadItem item : items) {
            total += item.getTotalBytes();
        }
        statsView.setText(items.isEmpty() ? getString(R.string.dashboard_empty)
                : getString(R.string.dashboard_stats, items.size(), MediaUtils.formatSize(total, false)));
    }

    void removeItem(String id) {
        synchronized (adapter.lock) {
            // Removes the entry from both lists, since the adapter's list may be a different list
            // from items. When they are the same list, the second removeIf simply finds nothing.
            items.removeIf(item -> item.getId().equals(id));
            adapter.items.removeIf(item -> item.getId().equals(id));
            adapter.itemList = null;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Sorts the list by the sort button whose id is type; quiet leaves the notification to the
     * caller (a refresh).
     */
    void applySort(int type, boolean quiet) {
        Comparator<DownloadItem> comparator;
        if (type == R.id.sort_by_name) {
            // By name: case-insensitive, A to Z by title.
            comparator = (a, b) -> a.getTitle().compareToIgnoreCase(b.getTitle());
        } else if (type == R.id.sort_by_size) {
            // By size: largest first, because b is compared against a.
            comparator = (a, b) -> Long.compare(b.getTotalBytes(), a.getTotalBytes());
        } else if (type == R.id.sort_by_type) {
            // the reversed names compare their extensions first
            ReverseStringComparator reverse = new ReverseStringComparator(this);
            comparator = (a, b) -> reverse.compare(a.getFileName(), b.getFileName());
        } else {
            // newest first: the ids are the start times
            comparator = (a, b) -> Long.compare(Long.parseLong(b.getId()), Long.parseLong(a.getId()));
        }
        synchronized (adapter.lock) {
            // Sorting items in place, then pointing the adapter at items, shows the new order.
            Collections.sort(items, comparator);
            adapter.items = items;
            adapter.itemList = null;
        }
        // When not quiet, the adapter is notified and a non-empty filter text is applied again to
        // the newly sorted list, whether or not the filter bar is visible.
        if (!quiet) {
            adapter.notifyDataSetChanged();
            if (filterInput.length() > 0) {
                adapter.getFilter().filter(filterInput.getText());
            }
        }
    }

    private void showSortDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_dashboard_sort, null);
        // The current sort's button is disabled and faded to 25% so it cannot be chosen again.
        // With sortType 0 no button matches, and all four stay enabled.
        for (int id : sortButtonIds) {
            Button button = view.findViewById(id);
            button.setOnClickListener(new SortButtonListener(this, button, view));
            button.setEnabled(id != sortType);
            button.setAlpha(id == sortType ? .25f : 1.0f);
        }
        CheckBox remember = view.findViewById(R.id.sort_remember);
        // The remember box starts from the stored flag, and SortCheckListener receives it on OK.
        remember.setChecked(YTD.settings.getBoolean("DASHBOARD_SORT_TYPE_REM", false));
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dashboard_sort_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new SortCheckListener(this, remember))
                .setNegativeButton(android.R.string.cancel, new CancelDialogListener(this))
                .show();
    }

    void applyFilter() {
        // The filter bar is shown and focused, and its current text is applied right away.
        filterInput.setVisibility(View.VISIBLE);
        filterInput.requestFocus();
        adapter.getFilter().filter(filterInput.getText());
    }

    void hideFilterBar() {
        // Empties the text before hiding the bar, so endRefresh, which checks both visibility and
        // length, does not reapply it.
        filterInput.setText("");
        filterInput.setVisibility(View.GONE);
        adapter.getFilter().filter(null);
    }

    void setBusy(boolean busy) {
        // While busy, an indeterminate bar shows and the backup, restore, import and clear buttons
        // are disabled, so none of them can start twice at once. Sort stays enabled.
        dashboardProgressBar.setIndeterminate(busy);
        dashboardProgressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        for (int id : new int[]{R.id.dashboard_backup, R.id.dashboard_restore, R.id.dashboard_import, R.id.dashboard_clear}) {
            toolBar.findViewById(id).setEnabled(!busy);
        }
    }

    // ---------------------------------------------------------------- taps

    private static File fileOf(DownloadItem item) {
        // An entry's file is its folder plus its file name. The file may no longer exist.
        return new File(item.getFolder(), item.getFileName());
    }

    private static boolean isVideo(DownloadItem item) {
        // Any type not listed in YTD.videoTypes gets the audio menus.
        return YTD.videoTypes.contains(item.getType());
    }

    @Override
    public void onItemClick(int position) {
        // currentItem is set before any dialog opens, because the listeners and the later methods
        // act on it.
        currentItem = adapter.getItem(position);
        String status = currentItem.getStatus();
        File file = fileOf(currentItem);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(currentItem.getFileName());
        // PAUSED or EXPIRED offers a restart. FAILED offers the failed-entry actions. COMPLETED or
        // IMPORTED picks the stream, video or audio menu by type. Any other status, such as
        // IN_PROGRESS, only shows a toast and opens no dialog.
        if (status.equals("PAUSED") || status.equals("EXPIRED")) {
            builder.setMessage(R.string.dashboard_restart_msg)
                    .setPositiveButton(R.string.dashboard_restart, new TaskLaunchListener(this, currentItem))
                    .setNegativeButton(android.R.string.cancel, new DismissDialogListener(this));
        } else if (status.equals("FAILED")) {
            builder.setItems(R.array.dashboard_failed_entries, new FailedItemDialogListener(this, file));
        } else if (status.equals("COMPLETED") || status.equals("IMPORTED")) {
            String type = currentItem.getType();
            // Single streams (VIDEO-ONLY and any AUDIO-ONLY type) are tested before isVideo, so
            // they always get the stream menu. Their listener is told whether the file still
            // exists.
            if (type.equals("VIDEO-ONLY") || type.startsWith("AUDIO-ONLY")) {
                builder.setItems(R.array.dashboard_stream_entries, new FileActionListener(this, file, file.exists()));
            } else if (isVideo(currentItem)) {
                builder.setItems(R.array.dashboard_video_entries, new FileDialogListener(this, file));
            } else {
                builder.setItems(R.array.dashboard_audio_entries, new FileMenuListener(this, file));
            }
        } else {
            Toast.makeText(getActivity(), currentItem.getFileName() + ": " + status, Toast.LENGTH_SHORT).show();
            return;
        }
        // Kept so that openFile and a download completing under this entry can close it.
        fileManagerDialog = builder.show();
    }

    @Override
    public void onItemLongClick(int position) {
        currentItem = adapter.getItem(position);
        boolean done = currentItem.getStatus().equals("COMPLETED") || currentItem.getStatus().equals("IMPORTED");
        // play, share, open folder, toggle, extract, rename, info, convert, delete
        List<Integer> disabled = new ArrayList<>();
        // In the menu order, an entry that is not done greys out play, share, extract, rename and
        // convert (0, 1, 4, 5, 7). A done entry that is not a video greys out only extract (4).
        // Open folder, toggle, info and delete stay enabled in every case.
        if (!done) {
            Collections.addAll(disabled, 0, 1, 4, 5, 7);
        } else if (!isVideo(currentItem)) {
            disabled.add(4);
        }
        // Unboxes the list into the int array that DisabledItemsAdapter.create takes.
        int[] positions = new int[disabled.size()];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = disabled.get(i);
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(currentItem.getFileName())
                .setAdapter(DisabledItemsAdapter.create(getActivity(), R.array.dashboard_menu_entries,
                        android.R.layout.simple_list_item_1, positions), new MenuActionListener(this))
                .show();
    }

    void playItem(DownloadItem item) {
        openFile(fileOf(item));
    }

    void shareItem(DownloadItem item) {
        shareFile(fileOf(item));
    }

    void openItemFolder(DownloadItem item) {
        // The folder path is parsed as a uri with a folder type. If no app handles it,
        // startChooser only logs.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(item.getFolder()), "resource/folder");
        startChooser(intent);
    }

    /** Writes the entry back with the given status and refreshes the dashboard. */
    static void setItemStatus(DownloadItem item, String status) {
        // Rewrites the whole entry under the same id with only the status changed. The refresh is
        // skipped when no dashboard instance exists.
        DownloadHistory.save(item.getId(), item.getType(), item.getVideoId(), item.getPosition(), status,
                item.getFolder(), item.getFileName(), item.getTitle(), item.getExtra(), item.getTotalBytes(), false);
        if (dashboard != null) {
            dashboard.refreshDashboard();
        }
    }

    void renameItem(DownloadItem item) {
        View view = getLayoutInflater().inflate(R.layout.dialog_dashboard_input, null);
        EditText input = view.findViewById(R.id.dashboard_input);
        // Prefilled with the current file name, extension included.
        input.setText(item.getFileName());
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dashboard_rename_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new RenameListener(this, input, item))
                .setNegativeButton(android.R.string.cancel, new RenameCancelListener(this))
                .show();
    }

    void showItemInfo(DownloadItem item) {
        String info = getString(R.string.dashboard_item_info, item.getFileName(), item.getFolder(), item.getType(),
                item.getStatus(), MediaUtils.formatSize(item.getTotalBytes(), false), item.getVideoId(), item.getId());
        new AlertDialog.Builder(getActivity())
                .setTitle(item.getTitle())
                .setMessage(info)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    void deleteItem(DownloadItem item) {
        // Only asks for confirmation. DeleteDownloadListener does the deletion on OK.
        new AlertDialog.Builder(getActivity())
                .setTitle(item.getFileName())
                .setMessage(R.string.dashboard_delete_msg)
                .setPositiveButton(android.R.string.ok, new DeleteDownloadListener(this, item))
                .setNegativeButton(android.R.string.cancel, new DeleteCancelListener(this))
                .show();
    }

    /** Stops and drops the chunk tasks of a download; running ones are interrupted when asked. */
    static void removeFromQueue(long id, boolean interrupt) {
        // The chunk array may hold null slots, which are skipped. An id with no chunks leaves the
        // registry untouched.
        DownloadChunk[] chunks = DownloadRegistry.chunkMap.get(id);
        if (chunks != null) {
            for (DownloadChunk chunk : chunks) {
                if (chunk != null) {
                    chunk.cancel(interrupt);
                }
            }
            // The id leaves the registry only after every chunk has been cancelled.
            DownloadRegistry.remove(id);
            AppLog.debug("removed from the queue: " + id, LOG_TAG);
        }
    }

    /** The number of entries in the dashboard file. */
    static int countItems() {
        try {
            // Parses the stored JSON afresh instead of counting items, so it also counts entries
            // that are filtered out or not yet refreshed. Malformed JSON counts as 0.
            return new JSONObject(DownloadHistory.loadJson()).length();
        } catch (JSONException e) {
            AppLog.error(LOG_TAG, "JSONException counting the entries", e);
            return 0;
        }
    }

    /**
     * The link of item has expired: scrapes its video's watch page again (with source when it is
     * the same video) and shows the formats tab to pick the format again.
     */
    public static void refreshLinks(DownloadItem item, Bundle source) {
        String url = "https://www.youtube.com/watch?v=" + item.getVideoId();
        Bundle args = source;
        // The caller's bundle is used only when its search URL contains this video id. Otherwise,
        // or when it is null, a new request is built from the entry's id and title.
        if (args == null || !args.getString("caldalio.youtube.downloader.EXTRA_SEARCH_URL", "").contains(item.getVideoId())) {
            args = new Bundle();
            args.putString("caldalio.youtube.downloader.EXTRA_SEARCH_URL", url);
            args.putString("caldalio.youtube.downloader.EXTRA_SEARCH_TITLE", item.getTitle());
        }
        final Bundle request = args;
        // Posted to the main-thread handler, so the scrape, the page switch and the toast run on
        // the UI thread whatever thread the call comes from.
        downloadHandler.post(() -> {
            // each chunk of an expired download asks: a scrape of that video already running is left to run
            Bundle running = YTD.refreshSource;
            // The call returns early only when both hold: refreshSource names the same video, and
            // a scrape task exists that is not FINISHED. Otherwise a new scrape starts.
            if (running != null && running.getString("caldalio.youtube.downloader.EXTRA_SEARCH_URL", "").contains(item.getVideoId())
                    && FormatsFragment.scrapeTask != null && FormatsFragment.scrapeTask.getStatus() != AsyncTask.Status.FINISHED) {
                return;
            }
            AppLog.info("refreshing the links of " + item.getId(), LOG_TAG);
            FormatsFragment.getInstance().scrapeFormats(request);
            // Switches to page 1, with the delay argument 300, only when the main activity exists.
            if (_MainActivity.mainActivity != null) {
                _MainActivity.scrollToPage(1, 300);
            }
            Toast.makeText(YTD.getAppContext(), item.getFileName() + ": "
                    + YTD.getAppContext().getString(R.string.dashboard_link_expired), Toast.LENGTH_LONG).show();
        });
    }

    // ---------------------------------------------------------------- files

    void openFile(File file) {
        openFile(file, false);
    }

    /** Opens the file in a player; closeDialog first closes the file dialog it was opened from. */
    void openFile(File file, boolean closeDialog) {
        if (closeDialog && fileManagerDialog != null) {
            fileManagerDialog.dismiss();
        }
        // contentUri already shows a toast on failure, so nothing more happens when it returns
        // null.
        Uri uri = contentUri(file);
        if (uri != null) {
            // The read grant lets the chosen app open the file through the provider uri.
            startChooser(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeOf(file))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        }
    }

    void shareFile(File file) {
        Uri uri = contentUri(file);
        if (uri != null) {
            startChooser(new Intent(Intent.ACTION_SEND).setType(mimeOf(file)).putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        }
    }

    private Uri contentUri(File file) {
        try {
            // The authority is the package name plus .provider, and it must match the FileProvider
            // declared for the app. A file outside its configured paths makes getUriForFile throw
            // IllegalArgumentException.
            return FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".provider", file);
        } catch (IllegalArgumentException e) {
            AppLog.error(LOG_TAG, "no content uri for " + file, e);
            Toast.makeText(getActivity(), R.string.dashboard_no_file, Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    private static String mimeOf(File file) {
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MediaUtils.getExtension(file.getName()));
        return mime != null ? mime : "*/*";
    }

    private void startChooser(Intent intent) {
        try {
            // A missing handler is only logged; the user sees nothing.
            startActivity(MediaUtils.createChooser(requireActivity(), intent, getString(R.string.dashboard_open_with)));
        } catch (ActivityNotFoundException e) {
            AppLog.error(LOG_TAG, "no activity for " + intent, e);
        }
    }

    void showDetails(File file) {
        View view = getLayoutInflater().inflate(R.layout.dialog_dashboard_details, null);
        TextView text = view.findViewById(R.id.details_text);
        // The size comes from file.length(), which is 0 for a missing file. The modification time
        // is shown in a fixed English pattern.
        text.setText(getString(R.string.dashboard_file_details, file.getName(), file.getParent(),
                MediaUtils.formatSize(file.length(), false),
                new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(new Date(file.lastModified()))));
        view.findViewById(R.id.details_open).setOnClickListener(new OpenFileClickListener(this, file));
        fileManagerDialog = new AlertDialog.Builder(getActivity()).setView(view).show();
    }

    /** The action needs the entry's file, and it is not there. */
    void showInfo() {
        Toast.makeText(getActivity(), R.string.dashboard_no_file, Toast.LENGTH_SHORT).show();
    }

    void showBusy() {
        Toast.makeText(getActivity(), R.string.dashboard_busy, Toast.LENGTH_SHORT).show();
    }

    void showBusyConversion() {
        Toast.makeText(getActivity(), R.string.audio_extr_warning_msg, Toast.LENGTH_SHORT).show();
    }

    /** Deletes the entry's file for good; a folder the app may not write asks for the tree picker. */
    void deleteItemFile(File file) {
        // When deleteOriginal fails, the user is asked for a folder, prefilled with the file's
        // parent, which OpenTreeClickListener takes to the tree picker.
        if (deleteOriginal(currentItem, file, true)) {
            Toast.makeText(getActivity(), file.getName() + ": " + getString(R.string.dashboard_deleted), Toast.LENGTH_SHORT).show();
            refreshDashboard();
        } else {
            View view = getLayoutInflater().inflate(R.layout.dialog_dashboard_input, null);
            EditText input = view.findViewById(R.id.dashboard_input);
            input.setText(file.getParent());
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dashboard_tree_title)
                    .setView(view)
                    .setPositiveButton(android.R.string.ok, new OpenTreeClickListener(this, input))
                    .setNegativeButton(android.R.string.cancel, new NoOpClickListener(this))
                    .show();
        }
    }

    /** Deletes file; removeEntry also drops the item's dashboard entry. */
    boolean deleteOriginal(DownloadItem item, File file, boolean removeEntry) {
        // The deletion notice and the removal of the entry both run only after the file was
        // deleted.
        boolean deleted = StorageFileUtils.deleteFile(file);
        if (deleted) {
            MediaUtils.notifyFileDeleted(file);
            if (removeEntry) {
                DownloadHistory.removeEntry(item.getId());
            }
        }
        return deleted;
    }

    /** Renames the subtitle files (name.lang.vtt) listed for oldName to newName. */
    void renameSubtitleFiles(String oldFolder, String oldName, String newFolder, String newName) {
        // The languages are a comma list stored under oldName + "_sub_languages". A missing value
        // splits into one empty string, which the isEmpty check skips. For example, oldName clip
        // with "en,fr" moves clip.en.vtt and clip.fr.vtt to newName.en.vtt and newName.fr.vtt in
        // newFolder.
        for (String lang : YTD.settings.getString(oldName + "_sub_languages", "").split(",")) {
            File sub = new File(oldFolder, oldName + "." + lang + ".vtt");
            // A missing subtitle file is skipped silently; only a failed rename is logged.
            if (!lang.isEmpty() && sub.exists() && !sub.renameTo(new File(newFolder, newName + "." + lang + ".vtt"))) {
                AppLog.warn("subtitle " + sub.getName() + " not renamed", LOG_TAG);
            }
        }
    }

    /** Moves the subtitle languages index of oldName to newName. */
    void moveSubtitleLanguages(String oldFolder, String oldName, String newFolder, String newName) {
        // The index key uses only the name; the folders appear only in the log. Call this after
        // renameSubtitleFiles, which reads the index under oldName.
        String languages = YTD.settings.getString(oldName + "_sub_languages", null);
        if (languages != null) {
            YTD.settings.edit().remove(oldName + "_sub_languages").putString(newName + "_sub_languages", languages).apply();
            AppLog.debug("subtitles of " + oldFolder + "/" + oldName + " now in " + newFolder + "/" + newName, LOG_TAG);
        }
    }

    // ---------------------------------------------------------------- tools

    void startTool(int code) {
        // Code 100 backs up on a daemon thread, 101 picks one file to restore, 102 picks audio or
        // video files to import, and 103 clears. Codes 101 and 102 come back as request codes in
        // onActivityResult.
        switch (code) {
            case 100:
                // A failed mkdirs is only logged, and the backup thread still starts.
                if (!backupDir.exists() && !backupDir.mkdirs()) {
                    AppLog.warn("unable to create " + backupDir, LOG_TAG);
                }
                // The name carries the local time down to the second.
                String name = "dashboard_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
                Thread backup = new Thread(new BackupTask(this, backupDir, name));
                // A daemon thread, so a running backup does not keep the process alive.
                backup.setDaemon(true);
                backup.start();
                break;
            case 101:
            case 102:
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                if (code == 102) {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"audio/*", "video/*"});
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
                try {
                    startActivityForResult(intent, code);
                } catch (ActivityNotFoundException e) {
                    AppLog.error(LOG_TAG, "no document picker", e);
                }
                break;
            case 103:
                DashboardCleaner.clean(getActivity());
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or one that returns no data, is ignored.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == 101) {
            // The restore runs as a RestoreTask on the file the picked uri resolves to.
            new RestoreTask(this).execute(new File[]{UriPathResolver.uriToFile(data.getData())});
        } else if (requestCode == 102) {
            List<Uri> uris = new ArrayList<>();
            // Several picks arrive as ClipData; a single pick arrives through getData.
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    uris.add(data.getClipData().getItemAt(i).getUri());
                }
            } else {
                uris.add(data.getData());
            }
            // Ids are consecutive milliseconds from now. A batch of three picked at time t gets t,
            // t+1 and t+2, and each id also stands as the entry's video id.
            long id = System.currentTimeMillis();
            for (Uri uri : uris) {
                File file = UriPathResolver.uriToFile(uri);
                // Uris that do not resolve to an existing regular file are logged and skipped.
                if (file == null || !file.isFile()) {
                    AppLog.warn("not imported: " + uri, LOG_TAG);
                    continue;
                }
                String ext = MediaUtils.getExtension(file.getName()).toLowerCase(Locale.ENGLISH);
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                // For example, clip.mp4 (a video MIME type) becomes VIDEO, song.mp3 becomes
                // AUDIO-MP3, and anything else, including unknown extensions, becomes AUDIO-EXTR.
                String type = mime != null && mime.startsWith("video") ? "VIDEO" : ext.equals("mp3") ? "AUDIO-MP3" : "AUDIO-EXTR";
                String entryId = String.valueOf(id++);
                // Saved as IMPORTED with position 0, the name without its extension as title and
                // the current length as size. One refresh follows the whole batch.
                DownloadHistory.save(entryId, type, entryId, 0, "IMPORTED", file.getParent(), file.getName(),
                        MediaUtils.getNameWithoutExtension(file.getName()), "", file.length(), false);
            }
            refreshDashboard();
        } else if (requestCode == 301) {
            Uri tree = data.getData();
            try {
                // Takes a persistable read and write grant so the tree stays usable later. Without
                // the grant the uri is still stored, and only a warning is logged.
                requireContext().getContentResolver().takePersistableUriPermission(tree,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (SecurityException e) {
                AppLog.warn("no persistable permission for " + tree, LOG_TAG);
            }
            // The tree uri is stored under treePath, the folder the request was made for.
            YTD.safTreeUris.edit().putString(treePath, tree.toString()).apply();
            AppLog.info("tree uri for " + treePath + ": " + tree, LOG_TAG);
        }
    }

    // ---------------------------------------------------------------- FFmpeg

    void extractAudioItem(DownloadItem item) {
        if (processing) {
            showBusyConversion();
        } else {
            // The remove box starts from the ffmpeg_auto_rem_video setting, which is false by
            // default.
            extractAudio(fileOf(item), YTD.settings.getBoolean("ffmpeg_auto_rem_video", false));
        }
    }

    /** Asks to extract the audio of video; removeVideo is the first state of the "remove" box. */
    void extractAudio(File video, boolean removeVideo) {
        View view = getLayoutInflater().inflate(R.layout.dialog_extract_audio, null);
        CheckBox box = view.findViewById(R.id.remove_video_box);
        box.setChecked(removeVideo);
        new AlertDialog.Builder(getActivity())
                .setTitle(video.getName())
                .setMessage(R.string.dashboard_extract_msg)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new ExtractConfirmListener(this, box, video))
                .setNegativeButton(android.R.string.cancel, new ExtractCancelListener(this))
                .show();
    }

    void convertItem(DownloadItem item) {
        if (processing) {
            showBusyConversion();
        } else {
            transcodeFile(fileOf(item));
        }
    }

    /** The mp3 dialog: from a video (dialog_mp3_from_video) or from an audio file. */
    void transcodeFile(File file) {
        // The layout, spinner, box and listeners are chosen by whether currentItem, not file, is a
        // video.
        boolean video = isVideo(currentItem);
        View view = getLayoutInflater().inflate(video ? R.layout.dialog_mp3_from_video : R.layout.dialog_mp3_from_audio, null);
        Spinner spinner = view.findViewById(video ? R.id.mp3_spinner : R.id.mp3_spinner_a);
        ArrayAdapter<CharSequence> entries = ArrayAdapter.createFromResource(requireContext(),
                R.array.mp3_bitrate_entries, android.R.layout.simple_spinner_item);
        entries.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(entries);
        CheckBox box = view.findViewById(video ? R.id.remove_video_box : R.id.remove_audio_box);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(file.getName()).setView(view);
        if (video) {
            builder.setPositiveButton(android.R.string.ok, new Mp3ConversionListener(this, view, box, file))
                    .setNegativeButton(android.R.string.cancel, new Mp3ConversionCancelListener(this));
        } else {
            builder.setPositiveButton(android.R.string.ok, new AudioConversionListener(this, view, box, file))
                    .setNegativeButton(android.R.string.cancel, new AudioConversionCancelListener(this));
        }
        builder.show();
    }

    /** The chosen mp3 encoding: {mode, bitrate}, e.g. {"CBR", "192k"}. */
    String[] getSpinnerValues(Spinner spinner) {
        // Reads the value at the spinner's selected index from the parallel values array, so
        // entries and values must match index for index. A value without a slash gives a
        // one-element array.
        return getResources().getStringArray(R.array.mp3_bitrate_values)[spinner.getSelectedItemPosition()].split("/");
    }

    /**
     * Starts the FFmpeg job on in: an audio extraction when bitrate is null, else an mp3
     * conversion; remove drops the source entry and file once the job succeeds.
     */
    void launchFfmpeg(File in, String mode, String bitrate, boolean remove) {
        // processing is set on the UI thread before the job thread starts, so an extraction or
        // conversion requested meanwhile is refused at once.
        processing = true;
        isConversion = bitrate != null;
        jobType = isConversion ? "AUDIO-MP3" : "AUDIO-EXTR";
        itemTitle = currentItem.getTitle();
        String base = MediaUtils.getNameWithoutExtension(in.getName());
        String ext = MediaUtils.getExtension(in.getName()).toLowerCase(Locale.ENGLISH);
        // For example, clip.mp4 with CBR and 192k gives clip_CBR_192k.mp3. An extraction from
        // clip.webm or clip.mkv gives clip.ogg, and from any other extension clip.m4a, always in
        // the source's folder.
        outputFile = new File(in.getParent(), isConversion ? base + "_" + mode + "_" + bitrate + ".mp3"
                : base + (ext.equals("webm") || ext.equals("mkv") ? ".ogg" : ".m4a"));
        // Tag values are gathered here on the UI thread: the title from the entry, the year from
        // the current calendar.
        tagTitle = itemTitle;
        tagArtist = MediaUtils.getDefaultTagValue();
        tagAlbum = getString(R.string.app_name_short);
        tagYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        tagGenre = getString(R.string.dashboard_tag_genre);
        new Thread(new FFmpegRunnable(this, remove, in, mode, bitrate), "dashboard-ffmpeg").start();
    }

    /** On the job's thread: the new entry (IN_PROGRESS) of an extraction or conversion. */
    void prepareForRun() {
        // startJob must come first, because it sets downloadId, which becomes the new entry's id.
        startJob();
        // The new entry reuses the source's video id, position and folder with a size of 0. The
        // refresh broadcast makes the list show it.
        DownloadHistory.save(String.valueOf(downloadId), jobType, currentItem.getVideoId(), currentItem.getPosition(),
                "IN_PROGRESS", currentItem.getFolder(), outputFile.getName(), currentItem.getTitle(), "", 0L, false);
        YTD.getAppContext().sendBroadcast(new Intent(ACTION_REFRESH));
    }

    private void startJob() {
        // Captures the calling thread's looper for onFfmpegFinished, clears the previous job's log
        // and takes ProcessMonitor.acquire, which markFailed undoes with ProcessMonitor.reset.
        workerLooper = Looper.myLooper();
        synchronized (ffmpegLog) {
            ffmpegLog.setLength(0);
        }
        // The start time in milliseconds is the job id, so the default date sort lists the new
        // entry first.
        downloadId = System.currentTimeMillis();
        ProcessMonitor.acquire();
    }

    void appendFfmpegLog(String line) {
        synchronized (ffmpegLog) {
            ffmpegLog.append(line).append('\n');
        }
    }

    /** The job wrote a non-empty output other than its source. */
    boolean checkOutput(DownloadItem source) {
        // The equals test rejects a job that wrote onto its own source. For example, extracting
        // from clip.m4a names the output clip.m4a, the source itself, which does not count as
        // output.
        return outputFile.exists() && outputFile.length() > 0 && !outputFile.equals(fileOf(source));
    }

    /** The job failed: the wake lock goes, the user is told and the log kept. */
    void markFailed() {
        ProcessMonitor.reset();
        synchronized (ffmpegLog) {
            AppLog.warn("FFmpeg job " + downloadId + " failed:\n" + ffmpegLog, LOG_TAG);
        }
        // Posted to the main-thread handler, so this may be called from any thread.
        downloadHandler.post(() -> Toast.makeText(YTD.getAppContext(),
                outputFile.getName() + ": " + YTD.getAppContext().getString(R.string.dashboard_ffmpeg_failed),
                Toast.LENGTH_SHORT).show());
    }

    /** The job ended (any exit code): its thread stops and the list shows the outcome. */
    void onFfmpegFinished() {
        if (workerLooper != null) {
            // quitSafely lets messages already due run first, then ends the loop of the thread
            // startJob ran on.
            workerLooper.quitSafely();
        }
        YTD.getAppContext().sendBroadcast(new Intent(ACTION_REFRESH));
    }

    /** Offers to mux file with the complementary stream (video/audio) of the same video. */
    void muxVideo(File file) {
        // Reset first, so a failed search does not keep the partner of an earlier mux.
        secondaryItem = null;
        boolean video = isVideo(currentItem);
        // Takes the first entry, in list order, with the same video id, the opposite kind (video
        // or audio), COMPLETED status and an existing file. IMPORTED entries are not considered.
        for (DownloadItem item : items) {
            if (item != currentItem && item.getVideoId().equals(currentItem.getVideoId())
                    && isVideo(item) != video && item.getStatus().equals("COMPLETED") && fileOf(item).exists()) {
                secondaryItem = item;
                break;
            }
        }
        if (secondaryItem == null) {
            Toast.makeText(getActivity(), R.string.dashboard_mux_none, Toast.LENGTH_SHORT).show();
            return;
        }
        outputFile = fileOf(secondaryItem);
        View view = getLayoutInflater().inflate(R.layout.dialog_mux, null);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dashboard_mux_title)
                .setMessage(file.getName() + "\n+ " + outputFile.getName())
                .setView(view)
                .setPositiveButton(android.R.string.ok, new MuxDialogListener(this, view, file))
                .setNegativeButton(android.R.string.cancel, new MuxCancelListener(this))
                .show();
    }

    void runMux(File file) {
        processing = true;
        // Thumbnails come from whichever of the pair is the video.
        thumbsSource = isVideo(currentItem) ? currentItem : secondaryItem;
        new Thread(new MuxRunnable(this, file), "dashboard-mux").start();
    }

    /** On the mux thread: the output name, the ffmpeg options and the new entry (IN_PROGRESS). */
    void prepareFfmpeg() {
        startJob();
        File second = outputFile;
        boolean videoFirst = isVideo(currentItem);
        // isVideo of the current item decides which file is the video stream and which is the
        // audio stream.
        File video = videoFirst ? fileOf(currentItem) : second;
        File audio = videoFirst ? second : fileOf(currentItem);
        String videoExt = MediaUtils.getExtension(video.getName());
        muxFormat = MediaUtils.getExtension(audio.getName());
        // mp4 with m4a stays mp4, and webm with webm stays webm; any other pair goes to mkv. For
        // example, clip.mp4 with song.webm gives clip_MUX.mkv in currentItem's folder.
        String container = videoExt.equals("mp4") && muxFormat.equals("m4a") ? "mp4"
                : videoExt.equals("webm") && muxFormat.equals("webm") ? "webm" : "mkv";
        muxTitle = MediaUtils.getNameWithoutExtension(video.getName()) + "_MUX." + container;
        muxOutput = new File(currentItem.getFolder(), muxTitle);
        // The maps take the current item's file as input 0 and this second file as input 1. When
        // the current item is the video, video comes from 0 and audio from 1, otherwise the
        // reverse. -c copy keeps both streams without re-encoding.
        ffmpegArgs = "-i \"" + second.getAbsolutePath() + "\" -map " + (videoFirst ? "0:v:0 -map 1:a:0" : "1:v:0 -map 0:a:0") + " -c copy";
        // From here on outputFile is the mux result, so checkOutput and the failure toast refer to
        // it.
        outputFile = muxOutput;
        dualMux = removeAudioVideo;
        // The mux entry uses the job id as its video id too, and stores the audio extension in the
        // extra field.
        DownloadHistory.save(String.valueOf(downloadId), "VIDEO-MUX", String.valueOf(downloadId), currentItem.getPosition(),
                "IN_PROGRESS", currentItem.getFolder(), muxTitle, MediaUtils.getNameWithoutExtension(muxTitle), muxFormat,
                0L, false);
        YTD.getAppContext().sendBroadcast(new Intent(ACTION_REFRESH));
    }
}
