/*
 * Static helpers shared by the screens and the download code: text formatting of sizes, durations
 * and regex groups, file-name and MIME handling, ID3 tagging, media-scanner bookkeeping, dashboard
 * cleanup and theme colours. The theme helpers read "choose_theme" from YTD.settings on every
 * call, so a change applies to the next lookup. Media-scan bookkeeping goes through
 * YTD.mediaScanUris, keyed by absolute path. MediaScanListener fills it, and removeFromMediaStore
 * and notifyFileDeleted clear its entries.
 */
package app.storage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;
import caldalio.youtube.downloader._MainActivity;

import app.logging.AppLog;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared helpers: sizes and times as text, file names, media scans, ID3 tags, preferences read by
 * several screens and the colours of the theme chosen in "choose_theme" ("D" dark, "T" terminal,
 * anything else amoled).
 */
public class MediaUtils {
    public static final String logTag = MediaUtils.class.getSimpleName();

    /** The dialog last shown through showBuilder. */
    public static AlertDialog currentDialog;

    private static String theme() {
        // A missing preference counts as dark.
        return YTD.settings.getString("choose_theme", "D");
    }

    /**
     * si uses powers of 1000 ("1.5 kB"), otherwise powers of 1024 ("1.5 KiB").
     */
    public static String formatSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        // Sizes below one unit print as whole bytes, such as 999 B.
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp is the largest power of unit not above bytes. For 1536 with 1024 the log ratio is
        // 1.06, so exp is 1, the prefix "Ki" and the result "1.5 KiB". For 1500 with si the result
        // is "1.5 kB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // exp 1 picks k or K, 2 picks M, and so on up to 6 for E; "i" marks binary units.
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        // Locale.ENGLISH keeps the decimal point a dot whatever the device language.
        return String.format(Locale.ENGLISH, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Seconds as "m:ss", or "h:mm:ss" from one hour up.
     */
    public static String formatEta(long seconds) {
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        // 3725 s gives 1:02:05, while 125 s gives 2:05 with the minutes unpadded.
        if (h > 0) {
            return String.format(Locale.ENGLISH, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.ENGLISH, "%d:%02d", m, s);
    }

    /**
     * Groups 1-4 of the matcher are hours, minutes, seconds and hundredths; returns milliseconds.
     */
    public static int parseTime(Matcher m) {
        int hh = Integer.parseInt(m.group(1));
        int mm = Integer.parseInt(m.group(2));
        int ss = Integer.parseInt(m.group(3));
        int cc = Integer.parseInt(m.group(4));
        // Hundredths count 10 ms each: 01:02:03.45 gives ((1*60+2)*60+3)*1000 + 450 = 3723450.
        return ((hh * 60 + mm) * 60 + ss) * 1000 + cc * 10;
    }

    /**
     * The given group of the first match of regex in text, "" when nothing matches.
     */
    public static String extractGroup(String text, String regex, int group) {
        if (text == null) {
            return "";
        }
        // The pattern is compiled on each call, and only the first match is used.
        Matcher m = Pattern.compile(regex).matcher(text);
        // A group that did not take part in the match is null and also yields "".
        if (m.find() && m.group(group) != null) {
            return m.group(group);
        }
        return "";
    }

    public static String getExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // The last dot decides: "a.b.mp3" gives "mp3", a name without a dot gives "" and "a."
        // gives "".
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    public static String getNameWithoutExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // Only the last extension is cut: "a.b.mp3" gives "a.b".
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }

    /**
     * Audio and mp3 types scan as "audio/*", every other type as "video/*".
     */
    public static String getMimeTypeFor(String type) {
        // Types are matched by prefix, so any type beginning with AUDIO or MP3 counts as audio;
        // null falls through to video.
        if (type != null && (type.startsWith("AUDIO") || type.startsWith("MP3"))) {
            return "audio/*";
        }
        return "video/*";
    }

    /**
     * {mode, bitrate} for an mp3 encoding, as in "CBR/192k". The automatic task (autoTask) follows
     * the "auto_task_mp3_bitrates" preference; an mp3 format picked by hand gets the default CBR/192k.
     */
    public static String[] getEncodingOptions(boolean autoTask) {
        String value = "CBR/192k";
        if (autoTask) {
            // The default also covers a missing preference.
            value = YTD.settings.getString("auto_task_mp3_bitrates", value);
        }
        // Splitting on "/" turns "CBR/192k" into {"CBR", "192k"}.
        String[] ops = value.split("/");
        AppLog.debug("mp3 encoding: " + ops[0] + " " + ops[1], logTag);
        return ops;
    }

    /**
     * The value written in the ID3 fields nothing else fills.
     */
    public static String getDefaultTagValue() {
        return YTD.getAppContext().getString(R.string.storage_tag_unknown);
    }

    /**
     * Writes album, title, artist (defaultValue), the track name as comment and, when given, the
     * track number into the mp3's ID3 tag.
     */
    public static void writeId3Tags(File file, String album, String track, String title, String trackNumber, String defaultValue, String id) {
        try {
            AudioFile audioFile = AudioFileIO.read(file);
            // A file without a tag gets a new default one rather than failing.
            Tag tag = audioFile.getTagOrCreateAndSetDefault();
            tag.setField(FieldKey.ALBUM, album);
            tag.setField(FieldKey.TITLE, title);
            tag.setField(FieldKey.ARTIST, defaultValue);
            tag.setField(FieldKey.COMMENT, track);
            // A null trackNumber leaves the tag's existing track field as it is.
            if (trackNumber != null) {
                tag.setField(FieldKey.TRACK, trackNumber);
            }
            // Nothing reaches the file until commit. Any exception on the way is only logged, so
            // the caller is not told.
            audioFile.commit();
            AppLog.debug("ID3 tags written for id " + id, logTag);
        } catch (Exception e) {
            AppLog.error(logTag, "unable to write ID3 tags for id " + id, e);
        }
    }

    /**
     * Writes text (UTF-8) over the file.
     */
    public static void writeFile(File file, String text) {
        // FileOutputStream truncates an existing file; failures are logged, not thrown.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            AppLog.error(logTag, "unable to write " + file.getName(), e);
        }
    }

    /**
     * Asks the media scanner to index the files; MediaScanListener keeps the uris in YTD.mediaScanUris.
     */
    public static void scanMediaFiles(String[] paths, String[] mimeTypes) {
        // The scan runs asynchronously and the uris arrive later through the listener, so
        // removeFromMediaStore finds a uri only once that callback has run.
        MediaScannerConnection.scanFile(YTD.getAppContext(), paths, mimeTypes, new MediaScanListener());
    }

    /**
     * Deletes the MediaStore entry the last scan of this file created.
     */
    public static void removeFromMediaStore(File file) {
        // The key is the absolute path, so the file must be named by the same path it was scanned
        // under. With no stored uri nothing happens.
        String uri = YTD.mediaScanUris.getString(file.getAbsolutePath(), null);
        if (uri != null) {
            int rows = YTD.getAppContext().getContentResolver().delete(Uri.parse(uri), null, null);
            AppLog.debug("removed " + rows + " MediaStore entry for " + file.getName(), logTag);
            // Dropping the key makes a second call do nothing.
            YTD.mediaScanUris.edit().remove(file.getAbsolutePath()).apply();
        }
    }

    /**
     * Scans a deleted file's path again, so the media scanner drops it, and forgets its uri.
     */
    public static void notifyFileDeleted(File file) {
        // Null MIME types let the scanner judge by the path, and the null callback means no uri is
        // stored for the deleted file.
        YTD.mediaScanUris.edit().remove(file.getAbsolutePath()).apply();
        MediaScannerConnection.scanFile(YTD.getAppContext(), new String[]{file.getAbsolutePath()}, null, null);
    }

    /**
     * Downloads that run at once (the "downloads_pool_size" preference).
     */
    public static int getThreadCount() {
        // The preference is stored as a string, hence the parse; the default is 4 when it is
        // unset.
        return Integer.parseInt(YTD.settings.getString("downloads_pool_size", "4"));
    }

    /**
     * Removes the finished entries from the dashboard and keeps the queued, in-progress and paused
     * ones; unless quiet, tells the user which kind was kept.
     */
    public static void clearDashboardState(boolean quiet, boolean inProgress, boolean paused) {
        // Ids are gathered from a snapshot first, then each is removed with removeEntry, which
        // rewrites the file once per id.
        List<String> finished = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(DownloadHistory.loadJson());
            Iterator<String> ids = json.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                // An entry with no status reads as "" and counts as finished. A value that is not
                // an object throws and ends the method before anything is removed.
                String status = json.getJSONObject(id).optString("status");
                if (!status.equals("IN_PROGRESS") && !status.equals("QUEUED") && !status.equals("PAUSED")) {
                    finished.add(id);
                }
            }
        } catch (JSONException e) {
            AppLog.error(logTag, "JSONException @ clearDashboardState", e);
            return;
        }
        for (String id : finished) {
            DownloadHistory.removeEntry(id);
        }
        // Sent after the removals, so a dashboard that receives it reloads the trimmed file.
        YTD.getAppContext().sendBroadcast(new Intent()
                .setAction("example.youtube.downloader.ACTION_REFRESH_DASHBOARD"));
        if (!quiet) {
            // Both flags pick the combined message and inProgress alone picks the active one.
            // Anything else, including neither flag, picks the paused one.
            int msg = inProgress && paused ? R.string.storage_kept_active_paused
                    : inProgress ? R.string.storage_kept_active : R.string.storage_kept_paused;
            Toast.makeText(YTD.getAppContext(), msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the chosen theme; with windowBackground the window also takes its background colour.
     */
    public static void applyTheme(Activity activity, boolean windowBackground) {
        // Android applies setTheme only to views inflated afterwards, so call this before
        // setContentView.
        String theme = theme();
        if (theme.equals("D")) {
            activity.setTheme(R.style.AppThemeDark);
        } else if (theme.equals("T")) {
            activity.setTheme(R.style.AppThemeTerminal);
        } else {
            activity.setTheme(R.style.AppThemeAmoled);
        }
        if (windowBackground) {
            // getBackgroundColorRes returns a colour resource, which is used directly as the
            // drawable resource here.
            activity.getWindow().setBackgroundDrawableResource(getBackgroundColorRes());
        }
    }

    /**
     * Shows the up button in the action bar and paints the window with the theme's background.
     */
    public static void setupActivity(Activity activity) {
        if (activity instanceof AppCompatActivity) {
            // Only AppCompat activities with an action bar get the up button; other activities
            // still get the background.
            ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(true);
            }
        }
        activity.getWindow().getDecorView().setBackgroundColor(
                ContextCompat.getColor(YTD.getAppContext(), getBackgroundColorRes()));
    }

    /**
     * Recreates the activity, and the main activity behind it, so a new theme or language shows.
     */
    public static void recreateActivity(Activity activity) {
        // A null activity is skipped, but the main activity is still recreated. The identity check
        // keeps it from being recreated twice when it is the one passed.
        if (activity != null) {
            activity.recreate();
        }
        if (_MainActivity.mainActivity != null && _MainActivity.mainActivity != activity) {
            _MainActivity.mainActivity.recreate();
        }
    }

    public static int getBackgroundColorRes() {
        // "D" gets the dark background; terminal and amoled share the black one.
        return theme().equals("D") ? R.color.storage_bg_dark : R.color.storage_bg_black;
    }

    public static int getTextColor() {
        // Returns a resolved colour int, unlike getAccentColor.
        return ContextCompat.getColor(YTD.getAppContext(),
                theme().equals("T") ? R.color.terminal_green : R.color.storage_text_light);
    }

    public static int getAccentColor() {
        // Returns a colour resource id, not a colour, so callers must resolve it.
        String theme = theme();
        if (theme.equals("D")) {
            return R.color.storage_accent_dark;
        }
        return theme.equals("T") ? R.color.terminal_green : R.color.storage_accent_amoled;
    }

    /**
     * Colour of a dashboard status without its own colour.
     */
    public static int defaultStatusColor() {
        return ContextCompat.getColor(YTD.getAppContext(),
                theme().equals("T") ? R.color.terminal_green : R.color.gray_light);
    }

    /**
     * Every theme is dark, so the dialogs take the light info icon.
     */
    public static int dialogIcon() {
        return R.drawable.ic_dialog_info_light;
    }

    /**
     * Shows the builder's dialog on the UI thread (SecureDialogShowRunnable).
     */
    public static void showBuilder(Activity activity, AlertDialog.Builder builder) {
        if (activity != null) {
            // runOnUiThread runs the task at once when already on the UI thread and posts it
            // otherwise. A null activity shows nothing.
            activity.runOnUiThread(new SecureDialogShowRunnable(activity, builder));
        }
    }

    public static void hideProgress(ProgressBar progressBar) {
        if (progressBar != null) {
            // View.post queues the reset on the UI thread, so worker threads may call this.
            progressBar.post(new ProgressResetRunnable(progressBar));
        }
    }

    /**
     * A chooser for the intent that may be started from a non-activity context.
     */
    public static Intent createChooser(Context context, Intent intent, String title) {
        Intent chooser = Intent.createChooser(intent, title);
        // Lets the app picked in the chooser read content uris carried by the intent.
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-activity context requires a new task.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return chooser;
    }

    public static void shareLink(String title, String url, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        // The activity context means no new-task flag is added.
        activity.startActivity(createChooser(activity, intent, title));
    }

    public static void copyLink(String url, String toastText) {
        ClipboardManager clipboard = (ClipboardManager) YTD.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // "link" is only the clip's label; the URL is the content.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", url));
        Toast.makeText(YTD.getAppContext(), toastText, Toast.LENGTH_SHORT).show();
    }

    public static String kernelVersion() {
        // os.version holds the kernel release on Android.
        return "Linux kernel " + System.getProperty("os.version");
    }

    public static String appVersion() {
        Context ctx = YTD.getAppContext();
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
