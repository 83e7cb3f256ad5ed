/*
 * Drives the dashboard tab of the main activity under Robolectric against a local VideoSite,
 * started once per class, whose media bytes become the files that are imported or downloaded. Each
 * test builds a fresh activity, pages to the dashboard and gets a new folder under the app's
 * external files dir. Helpers reach rows through AppState.adapter and the RecyclerView, open
 * dialogs by click or long click, and read outcomes from DownloadHistory's JSON, toasts and
 * started intents. Background work is awaited by polling while idling the paused main looper.
 * Statics such as AppState.processing and the FileProvider cache carry over between tests, so
 * setUp resets them first.
 */
package app.dashboard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.net.Uri;
import android.os.*;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import androidx.core.content.FileProvider;
import androidx.viewpager2.widget.ViewPager2;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Year;
import java.util.*;
import java.util.function.BooleanSupplier;

import app.download.DownloadTasks;
import app.manager.*;
import app.storage.DownloadHistory;
import app.storage.MediaUtils;
import caldalio.youtube.downloader.*;
import videosite.VideoSite;

/** The dashboard tab of the main screen, used through its rows, menus, dialogs and tools. */
@SuppressWarnings("unchecked")
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * Video id sent to the site for every media request and saved in each history entry.
     */
    static final String VID = "Xk3vN9pQ2aA";
    /**
     * Shared by every test in the class; startSite sets it once.
     */
    static VideoSite site;
    /**
     * Folder for the current test; the nanoTime suffix keeps earlier tests' files out of it.
     */
    File dir;
    /**
     * The dashboard fragment, read from AppState.dashboard once the activity has shown that page.
     */
    AppState d;

    @BeforeClass
    public static void startSite() {
        site = VideoSite.start();
    }

    @Before
    public void setUp() throws Exception {
        // If an earlier test left processing set, every file dialog in the next test would only
        // report busy.
        AppState.processing = false;
        // FileProvider would keep the first test's folders
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // setup() takes the activity through create, start and resume, so the pager and its
        // fragments exist before the dashboard page is chosen.
        _MainActivity a = Robolectric.buildActivity(_MainActivity.class).setup().get();
        ((ViewPager2) a.findViewById(R.id.main_pager)).setCurrentItem(2, false);
        // Pager index 2 is the dashboard; idling lets its page be created before
        // AppState.dashboard is read.
        idle();
        d = AppState.dashboard;
        // Created under the app's own external files dir, where imports and downloads of the tests
        // are written.
        dir = new File(a.getExternalFilesDir(null), "t" + System.nanoTime());
        dir.mkdirs();
    }

    static void idle() {
        // Runs every task queued on the paused main looper, including tasks that those tasks post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 2000 times, 20 ms apart (about 40 seconds), idling the main looper each round so
     * results posted from worker threads get delivered; the final assert fails the test if done
     * never became true.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    File file(String name, byte[] bytes) throws Exception {
        // Writes into the test folder, replacing any file of that name, and returns the file.
        return Files.write(new File(dir, name).toPath(), bytes).toFile();
    }

    File media(String name, int itag) throws Exception {
        // The site's bytes for that itag of VID, so the dashboard handles real media of that
        // format.
        return file(name, site.mediaBytes(VID, itag));
    }

    /** Files picked in the import tool's document picker. */
    void importFiles(File... files) {
        // The first file starts the ClipData with an empty label and the rest are added as further
        // items, the shape a multi-select picker returns; at least one file is required.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        }
        Intent data = new Intent();
        data.setClipData(clip);
        // Hands the result straight to the fragment under request code 102, which the import test
        // reaches by opening the import tool first.
        d.onActivityResult(102, Activity.RESULT_OK, data);
    }

    /** A download's entry as DownloadEventHandler writes it. */
    void downloaded(String id, String type, String status, File f) {
        // The base name is the text before the first dot, so "My.song.mp4" would store "My"; the
        // size is the file's length at this moment, and the entry is saved before refreshDashboard
        // reloads the list.
        DownloadHistory.save(id, type, VID, 0, status, dir.getPath(), f.getName(), f.getName().split("\\.")[0], "", f.length(), false);
        d.refreshDashboard();
    }

    static String status(String fileName) {
        try {
            // Scans every entry and returns the status of the first whose filename matches, or
            // null when none does; a parse failure fails the test.
            JSONObject all = new JSONObject(DownloadHistory.loadJson());
            for (Iterator<String> it = all.keys(); it.hasNext(); ) {
                JSONObject e = all.getJSONObject(it.next());
                if (e.getString("filename").equals(fileName)) {
                    return e.getString("status");
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return null;
    }

    View row(String fileName) {
        idle();
        // Scrolls to the matching position first, because the RecyclerView only has view holders
        // for rows it has laid out; the second idle lets that layout happen.
        for (int i = 0; i < AppState.adapter.getItemCount(); i++) {
            if (AppState.adapter.getItem(i).getFileName().equals(fileName)) {
                d.recyclerView.scrollToPosition(i);
                idle();
                return d.recyclerView.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError(fileName + " not listed");
    }

    static AlertDialog dialog() {
        // The latest AlertDialog shown anywhere; idling first includes one opened by a posted
        // task.
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static View view() {
        // The custom view set on that dialog, which holds the tools' checkboxes and inputs.
        return shadowOf(dialog()).getView();
    }

    static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    void click(int tool) {
        d.getView().findViewById(tool).performClick();
        idle();
    }

    void tap(String fileName, int entry) {
        // A short click opens the row's action list; entry is the index of the item clicked in it.
        row(fileName).performClick();
        shadowOf(dialog()).clickOnItem(entry);
        idle();
    }

    void menu(String fileName, int entry) {
        // A long click opens the item menu instead; in the tests, entry 3 toggles the status
        // between FAILED and COMPLETED and entry 8 removes the entry.
        row(fileName).performLongClick();
        shadowOf(dialog()).clickOnItem(entry);
        idle();
    }

    Intent started() {
        // The dashboard starts these activities through a wrapping intent, so the intent a user
        // would act on is read from its EXTRA_INTENT.
        return shadowOf(d.getActivity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    String picked() {
        // The action of the next activity started for a result, which tells which picker the
        // dashboard opened.
        return shadowOf(d.getActivity()).getNextStartedActivityForResult().intent.getAction();
    }

    String names() {
        idle();
        // File names of the adapter's items in list order, joined by single spaces, the form the
        // assertions compare.
        return String.join(" ", ((List<DownloadItem>) AppState.adapter.items).stream().map(DownloadItem::getFileName).toList());
    }

    /** Taps an action-bar item of the main activity, which must show it. */
    void tapMenu(int item) {
        // Builds the options menu on a throwaway PopupMenu's Menu and runs the activity's create
        // and prepare callbacks on it, so visibility follows the state set by setActionItems; the
        // assert fails when the item would be hidden.
        _MainActivity a = (_MainActivity) d.requireActivity();
        Menu menu = new PopupMenu(a, d.getView()).getMenu();
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(item).isVisible());
        a.onOptionsItemSelected(menu.findItem(item));
        idle();
    }

    void broadcast(String action) {
        // The action is sent with the app's prefix, and idling lets a receiver on the main thread
        // run before the test reads the result.
        d.requireContext().sendBroadcast(new Intent("example.youtube.downloader." + action));
        idle();
    }

    @Test
    public void importedEntriesAreListedAndTheBroadcastsAct() throws Exception {
        // The import tool must open the document picker before its result is fed in.
        click(R.id.dashboard_import);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picked());
        importFiles(media("My song.mp4", 18), media("clip.m4a", 140));
        assertEquals("IMPORTED", status("clip.m4a"));
        // The row's name field shows the file name without its extension.
        assertEquals("My song", ((TextView) row("My song.mp4").findViewById(R.id.filename)).getText().toString());

        // Saved straight to the history, the entry is only listed after the refresh broadcast
        // reloads it, and it then comes last.
        DownloadHistory.save("7", "VIDEO", VID, 0, "QUEUED", dir.getPath(), "new.mp4", "new", "", 0, false);
        broadcast("ACTION_REFRESH_DASHBOARD");
        assertEquals("My song.mp4 clip.m4a new.mp4", names());
        broadcast("ACTION_SET_DASHBOARD_PROGRESS_BAR");
        assertEquals(View.VISIBLE, d.dashboardProgressBar.getVisibility());
        _MainActivity.setActionItems(true, false, false, false); // what every search does at its end (SearchTask)
        // The filter item is only visible with the action items set as in the line above; tapMenu
        // asserts that.
        tapMenu(R.id.menu_dashboard_filter);
        EditText filter = d.getView().findViewById(R.id.dashboard_filter);
        // "so" matches only My song.mp4 and "CL" matches clip.m4a, so matching ignores case; the
        // list updates asynchronously, hence waitFor.
        filter.setText("so");
        filter.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> names().equals("My song.mp4"));
        filter.setText("CL");
        filter.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> names().equals("clip.m4a"));
        _MainActivity.setActionItems(true, false, false, false);
        // Hiding the filter brings back all three entries and hides the field.
        tapMenu(R.id.menu_dashboard_filter_hide);
        waitFor(() -> AppState.adapter.getItemCount() == 3);
        assertEquals(View.GONE, filter.getVisibility());
    }

    void sortBy(int button, boolean remember) {
        // Opens the sort dialog, sets whether the order is remembered, picks the criterion and
        // confirms.
        click(R.id.dashboard_sort);
        ((CheckBox) view().findViewById(R.id.sort_remember)).setChecked(remember);
        view().findViewById(button).performClick();
        ok();
    }

    @Test
    public void sortButtonsOrderTheListAndTheOrderIsRememberedWhenAsked() throws Exception {
        // Imported in the order b, c, a: the date sort gives the reverse, and an unremembered sort
        // is lost on refresh, leaving import order again.
        importFiles(media("b.mp4", 18), media("c.m4a", 140), media("a.webm", 251));
        sortBy(R.id.sort_by_name, false);
        assertEquals("a.webm b.mp4 c.m4a", names());
        sortBy(R.id.sort_by_type, false);
        assertEquals("b.mp4 c.m4a a.webm", names());
        sortBy(R.id.sort_by_size, false);
        assertTrue(names().startsWith("b.mp4"));
        sortBy(R.id.sort_by_date, false);
        assertEquals("a.webm c.m4a b.mp4", names());
        d.refreshDashboard();
        assertEquals("b.mp4 c.m4a a.webm", names());
        // With remember checked, the name order survives the next refresh.
        sortBy(R.id.sort_by_name, true);
        d.refreshDashboard();
        assertEquals("a.webm b.mp4 c.m4a", names());
    }

    void rename(String to) {
        // Item-menu entry 5 opens the rename dialog, whose input takes the new name.
        menu("v.mp4", 5);
        ((EditText) view().findViewById(R.id.dashboard_input)).setText(to);
        ok();
    }

    @Test
    public void itemMenuEntriesAct() throws Exception {
        // e.mp4 has no bytes; after the removals below its file is gone while w.mp4's file stays.
        importFiles(media("v.mp4", 18), media("a.m4a", 140), file("e.mp4", new byte[0]));
        // Entries 0, 1 and 2 start a view intent, a share with a stream and a folder view
        // respectively.
        menu("v.mp4", 0);
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        menu("v.mp4", 1);
        assertNotNull(started().getParcelableExtra(Intent.EXTRA_STREAM));
        menu("v.mp4", 2);
        assertEquals("resource/folder", started().getType());
        // Entry 3 flips the status each time: first to FAILED, then back to COMPLETED.
        menu("v.mp4", 3);
        assertEquals("FAILED", status("v.mp4"));
        menu("v.mp4", 3);
        assertEquals("COMPLETED", status("v.mp4"));
        menu("v.mp4", 6);
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("Type: VIDEO"));

        // A subtitle-language setting keyed by the base name and a matching .vtt beside the video
        // must both follow the rename.
        YTD.settings.edit().putString("v_sub_languages", "en").apply();
        file("v.en.vtt", "WEBVTT".getBytes());
        // Renaming to its own name comes first, then to a name another entry has; that refusal
        // shows rename_unable_msg once the short idle has run its delayed update.
        rename("v.mp4");
        rename("a.m4a");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(d.getString(R.string.rename_unable_msg), ((TextView) view().findViewById(R.id.msg)).getText().toString());
        // The accepted rename keeps the status and moves the subtitle file and the setting to the
        // base name w.
        rename("w.mp4");
        assertEquals("COMPLETED", status("w.mp4"));
        assertTrue(new File(dir, "w.en.vtt").exists());
        assertEquals("en", YTD.settings.getString("w_sub_languages", ""));

        // Entry 8 with confirmation removes both entries from the list; only e.mp4's file is gone
        // afterwards.
        menu("w.mp4", 8);
        ok();
        menu("e.mp4", 8);
        ok();
        assertTrue(new File(dir, "w.mp4").exists());
        assertFalse(new File(dir, "e.mp4").exists());
        assertEquals("a.m4a", names());

        // a queued download leaves the queue
        DownloadChunk chunk = new DownloadChunk(0, 1, 0, 100, new Bundle(), 1, 42, "https://x/v", "", "q.mp4", "q", VID, 0,
                dir.getPath(), "", "VIDEO", DownloadTasks.createDownloadListener(null, false, false), false, AppState.downloadHandler);
        // Registered under id 42, the chunk is found and cancelled by the removal, and the id
        // leaves the registry.
        DownloadRegistry.chunkMap.put(42L, new DownloadChunk[]{chunk});
        menu("q.mp4", 8);
        ok();
        assertTrue(chunk.isCancelled());
        assertNull(DownloadRegistry.chunkMap.get(42L));
    }

    @Test
    public void fileDialogsAreBusyWhileFFmpegRunsAndTheTreePickerStoresItsGrant() throws Exception {
        // Mixes imported entries with downloaded ones so the busy check is tried on entries of
        // both kinds.
        importFiles(media("v.mp4", 18), media("a.m4a", 140));
        downloaded("1", "VIDEO-ONLY", "COMPLETED", media("s.mp4", 137));
        // f.mp4 is a non-empty folder, which a plain file delete cannot remove.
        new File(dir, "f.mp4").mkdir();
        file("f.mp4/in", new byte[1]);
        downloaded("2", "VIDEO", "FAILED", new File(dir, "f.mp4"));
        // While processing is set, each listed tap (file name and entry index) must only toast
        // dashboard_busy, except v.mp4's entry 2, which toasts the audio-extraction warning
        // instead.
        AppState.processing = true;
        for (String tap : new String[]{"v.mp4 1", "a.m4a 1", "s.mp4 1", "s.mp4 2", "f.mp4 1", "v.mp4 2"}) {
            tap(tap.split(" ")[0], Integer.parseInt(tap.split(" ")[1]));
            assertEquals(tap, d.getString(tap.equals("v.mp4 2") ? R.string.audio_extr_warning_msg : R.string.dashboard_busy),
                    ShadowToast.getTextOfLatestToast());
        }
        // Viewing still works while busy.
        tap("v.mp4", 0);
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        AppState.processing = false;
        // For s.mp4, entry 0 shows a details dialog; its open button starts a view with the mp4
        // MIME type and dismisses the dialog.
        tap("s.mp4", 0);
        view().findViewById(R.id.details_open).performClick();
        assertEquals("video/mp4", started().getType());
        assertFalse(dialog().isShowing());
        // a file the app cannot delete asks for its folder in the tree picker
        tap("f.mp4", 1);
        ok();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picked());
        // Request code 301 answers the tree picker; the granted tree is stored under the folder
        // path.
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMovies");
        d.onActivityResult(301, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree.toString(), YTD.safTreeUris.getString(dir.getPath(), ""));
    }

    @Test
    public void extractAudioMakesACompletedEntryAndAFailureRemovesThePartialOutput() throws Exception {
        importFiles(media("v.mp4", 18));
        menu("v.mp4", 4);
        ok();
        // The extracted audio gets the video's base name with .m4a and a COMPLETED entry;
        // processing goes back to false when the job ends.
        waitFor(() -> "COMPLETED".equals(status("v.m4a")) && !AppState.processing);
        assertTrue(new File(dir, "v.m4a").length() > 0);

        // bad.m4a exists beforehand, so its absence afterwards shows that a failed extraction
        // deletes the output file.
        importFiles(file("bad.mp4", "not a video".getBytes()));
        file("bad.m4a", "partial".getBytes());
        menu("bad.mp4", 4);
        ok();
        waitFor(() -> "FAILED".equals(status("bad.m4a")) && !AppState.processing);
        assertFalse(new File(dir, "bad.m4a").exists());
    }

    static String id3(File mp3) {
        // Title and year joined by a space, or an empty string while the mp3 cannot be read yet,
        // so waitFor keeps polling.
        try {
            Tag tag = AudioFileIO.read(mp3).getTag();
            return tag.getFirst(FieldKey.TITLE) + " " + tag.getFirst(FieldKey.YEAR);
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void mp3FromAVideoReplacingItAndFromAnAudioFile() throws Exception {
        importFiles(media("v.mp4", 18), media("a.m4a", 140));
        // Entry 7 opens the mp3 dialog; spinner index 1 gives the CBR 192k name checked below, and
        // the box removes the source video and its entry.
        menu("v.mp4", 7);
        ((Spinner) view().findViewById(R.id.mp3_spinner)).setSelection(1);
        ((CheckBox) view().findViewById(R.id.remove_video_box)).setChecked(true);
        ok();
        File mp3 = new File(dir, "v_CBR_192k.mp3");
        // Done only once the mp3 is COMPLETED, v.mp4's entry is gone and the tag holds the base
        // name and the current year.
        waitFor(() -> "COMPLETED".equals(status(mp3.getName())) && status("v.mp4") == null && id3(mp3).equals("v " + Year.now()));
        assertFalse(new File(dir, "v.mp4").exists());

        menu("a.m4a", 7);
        ((Spinner) view().findViewById(R.id.mp3_spinner_a)).setSelection(3);
        ok();
        waitFor(() -> "COMPLETED".equals(status("a_VBR_0.mp3")) && !AppState.processing);
        assertTrue(new File(dir, "a.m4a").exists());
    }

    @Test
    public void muxOfAVideoAndItsAudioRemovesBoth() throws Exception {
        // A video-only and an audio-only download sharing the base name v form the pair that is
        // muxed.
        downloaded("1", "VIDEO-ONLY", "COMPLETED", media("v.mp4", 137));
        downloaded("2", "AUDIO-ONLY", "COMPLETED", media("v.m4a", 140));
        // Entry 2 of the video row opens the mux dialog; the box asks for both inputs to be
        // removed.
        tap("v.mp4", 2);
        ((CheckBox) view().findViewById(R.id.rem_ao_vo)).setChecked(true);
        ok();
        waitFor(() -> "COMPLETED".equals(status("v_MUX.mp4")) && status("v.mp4") == null && status("v.m4a") == null);
        // v.m4a was deleted with its entry, so its length reads 0 and any non-empty output passes.
        assertTrue(new File(dir, "v_MUX.mp4").length() > new File(dir, "v.m4a").length());
    }

    @Test
    public void backupThenRestoreDropsTheEntriesWhoseFilesAreGone() throws Exception {
        importFiles(media("v.mp4", 18), media("a.m4a", 140));
        // The history before the backup, which the newest backup file must equal byte for byte.
        String json = DownloadHistory.loadJson();
        click(R.id.dashboard_backup);
        waitFor(() -> d.getString(R.string.menu_backup_result_ok).equals(ShadowToast.getTextOfLatestToast()));
        File[] backups = d.backupDir.listFiles();
        // The last listed file is taken as the backup just written.
        File backup = backups[backups.length - 1];
        assertEquals(json, new String(Files.readAllBytes(backup.toPath())));

        // With the history file and a.m4a deleted, restoring keeps only v.mp4, and the toast
        // reports 1 of 2 entries.
        YTD.dashboardFile.delete();
        new File(dir, "a.m4a").delete();
        click(R.id.dashboard_restore);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picked());
        // Request code 101 answers the restore picker.
        d.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        waitFor(() -> (d.getString(R.string.menu_restore_result_ok) + " (1/2)").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("v.mp4", names());
    }

    @Test
    public void clearDashboardKeepsPausedDownloadsUnlessForcedAndCanDeleteTheFiles() throws Exception {
        importFiles(media("v.mp4", 18));
        // A PAUSED download survives a plain clear, which removes only v.mp4.
        downloaded("5", "VIDEO", "PAUSED", media("p.mp4", 18));
        click(R.id.dashboard_clear);
        ok();
        assertEquals("p.mp4", names());
        // With file deletion checked, force is already checked too; this clear removes the paused
        // entry, its file and the history file.
        click(R.id.dashboard_clear);
        ((CheckBox) view().findViewById(R.id.clear_files)).setChecked(true);
        assertTrue(((CheckBox) view().findViewById(R.id.clear_force)).isChecked());
        ok();
        waitFor(() -> AppState.adapter.getItemCount() == 0 && !YTD.dashboardFile.exists());
        assertFalse(new File(dir, "p.mp4").exists());

        // Clearing the one remaining entry again leaves no history file.
        importFiles(new File(dir, "v.mp4"));
        click(R.id.dashboard_clear);
        ok();
        assertFalse(YTD.dashboardFile.exists());
    }

    static String link(long expire) {
        // expire is in Unix seconds.
        return "https://rr1---sn-stub.googlevideo.com/videoplayback?id=" + VID + "&itag=18&expire=" + expire;
    }

    @Test
    public void pausedDownloadRestartsAndAnExpiredOneIsScrapedAgain() throws Exception {
        byte[] bytes = site.mediaBytes(VID, 18);
        // The part file holds the first third of the media, and the stored link expires an hour
        // from now, so a restart resumes from it.
        file("p.mp4.0.part", Arrays.copyOf(bytes, bytes.length / 3));
        YTD.downloadPrefs.edit().putString("5_link", link(System.currentTimeMillis() / 1000 + 3600))
                .putLong("5_totalFileSizeL", bytes.length).putString("6_link", link(1000)).apply();
        // x.mp4's link expired at second 1000, so a restart must request a new scrape instead of
        // downloading.
        downloaded("5", "VIDEO", "PAUSED", new File(dir, "p.mp4"));
        downloaded("6", "VIDEO", "EXPIRED", new File(dir, "x.mp4"));
        row("p.mp4").performClick();
        ok();
        waitFor(() -> "COMPLETED".equals(status("p.mp4")));
        // The resumed download must end with exactly the site's bytes.
        assertArrayEquals(bytes, Files.readAllBytes(new File(dir, "p.mp4").toPath()));

        YTD.refreshSource = null; // an earlier test's scrape left its request here
        row("x.mp4").performClick();
        ok();
        waitFor(() -> YTD.refreshSource != null);
        // The scrape request carries the watch-page URL built from VID.
        assertEquals("https://www.youtube.com/watch?v=" + VID, YTD.refreshSource.getString("caldalio.youtube.downloader.EXTRA_SEARCH_URL"));
    }

    /** A row bound to an entry of 9 bytes: "size|speed|status colour". */
    String bind(String type, String status, long done, long speed, long eta) {
        // A fresh holder bound outside the list, so each call shows only this item's state; the
        // colour is the status text's ARGB in hex.
        DashboardViewHolder h = (DashboardViewHolder) AppState.adapter.onCreateViewHolder(d.recyclerView, 0);
        h.bind(new DownloadItem("9", type, VID, 0, status, "/d", "v", "v", "", 9, done, speed, eta));
        View v = h.itemView;
        return ((TextView) v.findViewById(R.id.size)).getText() + "|" + ((TextView) v.findViewById(R.id.speed)).getText()
                + "|" + Integer.toHexString(((TextView) v.findViewById(R.id.status)).getCurrentTextColor());
    }

    static long poolThreads() {
        // Counts live threads named with the default Executors pool prefix.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
    }

    @Test
    public void rowsShowSizeSpeedAndStatusColourByState() throws Exception {
        long threads = poolThreads();
        // An mp3 job in progress shows only its percentage as size, and speed without an eta.
        assertEquals("(42%)|512 KB/s|ff3674f2", bind("AUDIO-MP3", "IN_PROGRESS", 42, 512, 0));
        // 1572864 is 1.5 x 1024 x 1024 and shows as 1.50 GB/s, so the speed value is in KB per
        // second; 5 seconds left shows as 0:05.
        assertEquals("0 B/9 B|1.50 GB/s (0:05)|ff3674f2", bind("VIDEO", "IN_PROGRESS", 0, 1572864, 5));
        // A paused row takes its done size from the partial size saved for id 9: 4 of 9 bytes.
        YTD.downloadPrefs.edit().putLong("9_partialFileSizeL", 4).apply();
        assertEquals("4 B/9 B| (0:05)|fff57600", bind("VIDEO", "PAUSED", 0, 0, 5));
        assertEquals("0 B/9 B|2.00 MB/s|ffe50300", bind("VIDEO", "FAILED", 0, 2048, 0));
        assertEquals("9 B||ff00ad21", bind("VIDEO", "COMPLETED", 0, 0, 0));
        // QUEUED uses MediaUtils' default colour, and the T theme gives COMPLETED another colour.
        assertTrue(bind("VIDEO", "QUEUED", 0, 0, 0).endsWith(Integer.toHexString(MediaUtils.defaultStatusColor())));
        YTD.settings.edit().putString("choose_theme", "T").apply();
        assertEquals("9 B||ff33ff33", bind("VIDEO", "COMPLETED", 0, 0, 0));
        assertTrue(poolThreads() <= threads + 1); // the rows' thumbnail repairs share one thread

        File song = file("song.mp4", new byte[9]);
        downloaded("5", "VIDEO", "IN_PROGRESS", song);
        row("song.mp4");
        // After updateStatus gives id 5 a done count of 97102, the same id saved as an AUDIO-MP3
        // job must show (0%), so that progress is not carried to the new job.
        AppState.adapter.updateStatus(5, 97102, 0, 0);
        downloaded("5", "AUDIO-MP3", "IN_PROGRESS", song); // the mp3 job takes the download's id over
        assertEquals("(0%)", ((TextView) row("song.mp4").findViewById(R.id.size)).getText().toString());
    }

    @Test
    public void restoreRefusesNonJsonAndUnreadableFilesAndDropsAnEntryWithoutItsKeys() throws Exception {
        RestoreTask task = new RestoreTask(d);
        // A missing file and a file without the .json suffix both return e2; unparsable content
        // returns e1 and leaves the current history untouched.
        assertArrayEquals(new String[]{"e2"}, task.restoreBackup((File) null));
        assertArrayEquals(new String[]{"e2"}, task.restoreBackup(file("b.txt", "{}".getBytes())));
        DownloadHistory.save("3", "VIDEO", VID, 0, "COMPLETED", dir.getPath(), "v.mp4", "v", "", 9, false);
        String history = DownloadHistory.loadJson();
        assertArrayEquals(new String[]{"e1"}, task.restoreBackup(file("b.json", "not json".getBytes())));
        assertEquals(history, DownloadHistory.loadJson());
        // A backup whose only entry is empty yields {"1","1"} and an empty history, so the entry
        // was dropped.
        assertArrayEquals(new String[]{"1", "1"}, task.restoreBackup(file("c.json", "{\"1\": {}}".getBytes())));
        assertEquals("{}", DownloadHistory.loadJson());
    }
}
