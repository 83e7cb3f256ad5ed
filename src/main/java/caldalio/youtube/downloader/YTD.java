/*
 * Sets up process-wide state once, before any activity starts. It opens five SharedPreferences
 * stores, records the removable volume's paths in settings, and names three files in the internal
 * files folder. It also caches two status strings and the screen metrics, creates the TaskQueue,
 * installs a Picasso singleton and registers a NetworkReceiver. Everything lives in public static
 * fields that activities and tasks read directly, so all of them depend on onCreate having run
 * first.
 */
package caldalio.youtube.downloader;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.squareup.picasso.Picasso;

import caldalio.youtube.downloader.network.NetworkReceiver;

import app.ffmpeg.TaskQueue;
import app.logging.AppLog;
import app.storage.StorageFileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The application: opens the shared preferences and files every part of the app reads, measures
 * the screen, starts the FFmpeg job queue and listens for connectivity changes.
 */
public class YTD extends Application {
    static final String logTag = YTD.class.getSimpleName();

    /** The JSON object with the latest stable and beta versions (read by UpdateChecker). */
    public static final String updateDataUrl = "https://updates.example.org/ytd/update.json";

    // values of the "YTD_UPGRADABLE_FLAG" preference
    public static final int UPGRADABLE_FLAG_DEFAULT = 0;
    public static final int UPGRADABLE = 1;
    public static final int NOT_UPGRADABLE = 2;

    /** Dashboard types whose files are video (the video icon, a video thumbnail). */
    public static final List<String> videoTypes = Arrays.asList(
            "VIDEO-FF-1080p", "VIDEO-FF-480p", "VIDEO-FF-A", "VIDEO-MUX", "VIDEO-ONLY", "VIDEO");
    /** Dashboard types made by an FFmpeg job: their progress is a percentage, not bytes. */
    public static final List<String> ffmpegTypes = Arrays.asList("AUDIO-EXTR", "AUDIO-MP3", "VIDEO-MUX");

    /**
     * getAppContext() returns null until onCreate assigns this.
     */
    private static YTD appContext;

    /**
     * The default preferences; onCreate also writes the three removable-volume keys here on every
     * start.
     */
    public static SharedPreferences settings;
    public static SharedPreferences downloadPrefs;
    public static SharedPreferences playerPrefs;
    // media-scan results: file path -> content uri
    public static SharedPreferences mediaScanUris;
    public static SharedPreferences safTreeUris;

    public static File dashboardFile;
    // logcat dump file
    public static File logcatFile;
    // alternate log file (written by AppLog when "alt_log_enabled" is on)
    public static File altLogFile;

    public static TaskQueue taskQueue;

    /**
     * Display density: for example, 2.0 means one dp is drawn as two pixels.
     */
    public static float scaleFactor;
    public static boolean largeScreen;
    public static boolean splitScreen;

    public static String completedStatus;
    public static String failedStatus;

    // ids of the videos queued for a mux
    public static final Set<String> muxQueuedIds = Collections.synchronizedSet(new HashSet<String>());

    /** The last formats request (the Bundle given to FormatsFragment.scrapeFormats), re-scraped by AppState.refreshLinks. */
    public static Bundle refreshSource;

    public static Context getAppContext() {
        return appContext;
    }

    // clears the previous logcat dump before a new one
    public static void deleteLogcatFile() {
        // exists() is checked first, so a missing dump is not reported as a failed delete; a
        // failed delete is only logged.
        if (logcatFile.exists() && !logcatFile.delete()) {
            AppLog.warn("unable to delete " + logcatFile.getName(), logTag);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else in this method, so later calls can already use
        // getAppContext().
        appContext = this;

        settings = PreferenceManager.getDefaultSharedPreferences(this);
        downloadPrefs = getSharedPreferences("download_tasks", Context.MODE_PRIVATE);
        playerPrefs = getSharedPreferences("player", Context.MODE_PRIVATE);
        mediaScanUris = getSharedPreferences("media_scan", Context.MODE_PRIVATE);
        safTreeUris = getSharedPreferences("saf_tree_uris", Context.MODE_PRIVATE);

        // a removable volume: the app's files folder on it, the volume's root (ending with "/") and its name
        String remSdcard = StorageFileUtils.getSecondaryStorageRoot();
        // Cuts the path just after the slash that starts "/Android/".
        // "/storage/1234-ABCD/Android/data/x/files" gives "/storage/1234-ABCD/". A path without
        // "/Android/" gives "".
        String remSdcardRoot = remSdcard.contains("/Android/") ? remSdcard.substring(0, remSdcard.indexOf("/Android/") + 1) : "";
        // Rewritten at every launch, so the keys match the volume present now. File drops the
        // trailing slash, so the root above yields the name "1234-ABCD", and an empty root stores
        // an empty name.
        settings.edit().putString("DOWNLOAD_DIR_REM_SDCARD", remSdcard).putString("STORAGE_ROOT_REM_SDCARD", remSdcardRoot)
                .putString("REM_SDCARD_UUID", remSdcardRoot.isEmpty() ? "" : new File(remSdcardRoot).getName()).apply();

        // Only File objects are made here; nothing is created on disk.
        dashboardFile = new File(getFilesDir(), "dashboard.json");
        logcatFile = new File(getFilesDir(), "logcat.txt");
        altLogFile = new File(getFilesDir(), "alt_log.txt");

        completedStatus = getString(R.string.json_status_completed);
        failedStatus = getString(R.string.json_status_failed);

        scaleFactor = getResources().getDisplayMetrics().density;
        Configuration config = getResources().getConfiguration();
        // Masking keeps just the size bits of screenLayout.
        int size = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // LARGE and XLARGE both pass, since XLARGE has the higher constant. The split test uses
        // the longer side in dp: 360×640 gives 640, so true, while 320×568 gives false.
        largeScreen = size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        // the long side has room for two panes when the device is turned
        splitScreen = Math.max(config.screenWidthDp, config.screenHeightDp) >= 640;
        AppLog.debug("scale factor: " + scaleFactor + ", large: " + largeScreen + ", split: " + splitScreen, logTag);

        // A single queue per process, shared through the static field.
        taskQueue = new TaskQueue();

        // Picasso throws IllegalStateException when a singleton is already installed; that case is
        // only logged.
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this).build());
        } catch (IllegalStateException e) {
            AppLog.debug("Picasso instance already set", logTag);
        }

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The overload that takes RECEIVER_NOT_EXPORTED exists only from API 33 (TIRAMISU); older
        // releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(new NetworkReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(new NetworkReceiver(), filter);
        }
    }
}
