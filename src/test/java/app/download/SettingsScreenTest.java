/*
 * Opens SettingsActivity under Robolectric and drives its SettingsFragment, either through a
 * preference's change listener or by tapping the entry in the list. Assertions then read the
 * shared YTD.settings preferences, the latest dialog or toast, and the intents the screen started.
 * The logging tests depend on the update check against the VideoSite server, whose answer is
 * stored as YTD_UPGRADABLE_FLAG. Because the main looper does not run on its own, each step is
 * followed by idling it.
 */
package app.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.provider.DocumentsContract;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.SettingsActivity;
import caldalio.youtube.downloader.YTD;
import caldalio.youtube.downloader._MainActivity;
import app.manager.DownloadPoolConfig;
import videosite.VideoSite;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * Returns 0 when no flag has been stored yet, which is distinct from both UPGRADABLE and
     * NOT_UPGRADABLE in the checks below.
     */
    static int flag() {
        return YTD.settings.getInt("YTD_UPGRADABLE_FLAG", 0);
    }

    /**
     * Advances the main looper's clock by millis, so delayed posts due within that window run too.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Set by open(); tests call screen.get() again to see whether the activity was recreated.
     */
    ActivityController<SettingsActivity> screen;

    SettingsFragment open() {
        // a main screen an earlier test left here belongs to a torn-down app: these screens open alone
        _MainActivity.mainActivity = null;
        // setup() runs the activity through create, start and resume, so the fragment's view and
        // preferences exist.
        screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        return (SettingsFragment) screen.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    // what a preference does when the user picks value
    static boolean pick(Preference p, Object value) {
        // Bypasses the framework, so the returned boolean only reports acceptance and the value is
        // not stored; a preference without a listener throws here.
        return p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
    }

    // taps the entry in the screen's list, as the user does
    public static void tap(PreferenceFragment f, String key) {
        // Matches preferences by identity and has no break, so every row holding that preference
        // is clicked before the looper is idled for 50 ms.
        ListView list = f.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == f.findPreference(key)) {
                list.performItemClick(null, i, 0);
            }
        }
        idle(50);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up silently after about 100 rounds of 50 ms, leaving the caller's next assertion
        // to fail.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(0);
        }
    }

    @After
    public void resetLocale() {
        // The language test changes the default locale, which would otherwise carry into later
        // tests' summaries.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void summariesShowTheChoices() {
        SettingsFragment f = open();
        assertEquals("Dark", f.findPreference("choose_theme").getSummary());
        assertEquals("4", f.findPreference("downloads_pool_size").getSummary());
        assertEquals("Convert to mp3", f.findPreference("audio_extraction_type").getSummary());
        assertEquals(f.getString(R.string.chooser_location_summary), f.findPreference("open_chooser").getSummary());
        assertEquals("Only notify a new version", f.findPreference("autoupdate_mode_download").getSummary());
    }

    @Test
    public void themeChoiceRecreatesOnlyWhenChanged() {
        SettingsFragment f = open();
        Activity before = screen.get();
        // "D" is the current theme, so the same activity instance remains; the switch to "T" makes
        // screen.get() return a new one.
        assertTrue(pick(f.findPreference("choose_theme"), "D"));
        idle(0);
        assertSame(before, screen.get());
        assertTrue(pick(f.findPreference("choose_theme"), "T"));
        idle(0);
        assertNotSame(before, screen.get());
    }

    @Test
    public void languageChoiceRecreatesLocalized() {
        assertTrue(pick(open().findPreference("lang"), "it"));
        // pick does not store the value, so it is committed here for the recreated activity to
        // read the Italian setting.
        YTD.settings.edit().putString("lang", "it").commit();
        idle(0);
        assertEquals("Impostazioni", screen.get().getTitle().toString());
    }

    @Test
    public void folderChooserStoresThePickedTree() {
        StorageManager storage = (StorageManager) YTD.getAppContext().getSystemService(Context.STORAGE_SERVICE);
        // A primary volume at /storage/emulated/0 lets the picked "primary:Movies" tree resolve to
        // a filesystem path.
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary", new File("/storage/emulated/0"),
                "Internal", Process.myUserHandle(), "mounted").setIsPrimary(true).build());
        SettingsFragment f = open();
        f.onPreferenceTreeClick(f.getPreferenceScreen(), f.findPreference("open_chooser"));
        IntentForResult request = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        assertEquals(11, request.requestCode);

        Intent picked = new Intent().setData(DocumentsContract.buildTreeDocumentUri(
                "com.android.externalstorage.documents", "primary:Movies"));
        // Delivers the picked tree to the activity as the result for request code 11.
        shadowOf(screen.get()).receiveResult(request.intent, Activity.RESULT_OK, picked);
        // The same resolved path goes into both keys and becomes the preference's summary.
        assertEquals("/storage/emulated/0/Movies", YTD.settings.getString("CHOOSER_FOLDER", ""));
        assertEquals("/storage/emulated/0/Movies", YTD.settings.getString("DOWNLOAD_FOLDER", ""));
        assertEquals("/storage/emulated/0/Movies", f.findPreference("open_chooser").getSummary());
    }

    // turns logging on with no flag stored: the app first checks the stand-in's update page
    static SettingsFragment enableLogging(SettingsFragment f) throws InterruptedException {
        // false means the box is not ticked yet; the checkbox waits for the update check, and the
        // loop waits up to 10 s for its flag.
        assertFalse(pick(f.enableLoggingPreference, true));
        for (int i = 0; i < 100 && !YTD.settings.contains("YTD_UPGRADABLE_FLAG"); i++) {
            Thread.sleep(100);
            idle(0);
        }
        idle(50);
        return f;
    }

    @Test
    public void loggingRefusedWhileAnUpdateIsOnline() throws Exception {
        // The server offers 1.1.0, newer than the 1.0.0 that the next test treats as current, so
        // logging stays off and a warning is shown.
        VideoSite.start().setUpdateVersion("1.1.0", "1.1.0");
        SettingsFragment f = enableLogging(open());
        assertEquals(YTD.UPGRADABLE, flag());
        assertFalse(f.enableLoggingPreference.isChecked());
        assertEquals(f.getString(R.string.update_available_warning),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.msg)).getText().toString());
    }

    @Test
    public void loggingEnabledWithTheLatestVersion() throws Exception {
        VideoSite.start().setUpdateVersion("1.0.0", "1.0.0");
        SettingsFragment f = enableLogging(open());
        assertEquals(YTD.NOT_UPGRADABLE, flag());
        assertTrue(f.enableLoggingPreference.isChecked());
        assertTrue(YTD.settings.getBoolean("log_method_chosen", false));
    }

    @Test
    public void processVersionKeepsTheFlagOnNoAnswer() {
        SettingsFragment f = open();
        // A stored flag means the reply alone decides what happens next.
        YTD.settings.edit().putInt("YTD_UPGRADABLE_FLAG", YTD.UPGRADABLE).commit();
        // The reply "e" leaves the UPGRADABLE flag untouched and the box unchecked.
        new UpdateCheckTask(f).processVersion("e");
        assertEquals(YTD.UPGRADABLE, flag());
        assertFalse(f.enableLoggingPreference.isChecked());

        // The reply "<" sets NOT_UPGRADABLE and ticks the logging box.
        new UpdateCheckTask(f).processVersion("<");
        assertEquals(YTD.NOT_UPGRADABLE, flag());
        assertTrue(f.enableLoggingPreference.isChecked());
    }

    @Test
    public void poolSizeResizesTheLivePools() {
        // Created before the screen opens, so the pick must reach an executor that is already
        // running.
        DownloadPoolConfig pool = DownloadPoolConfig.createExecutor(4, 2);
        assertTrue(pick(open().findPreference("downloads_pool_size"), "2"));
        assertEquals(2, pool.getCorePoolSize());
        assertEquals(2, pool.getMaximumPoolSize());
    }

    @Test
    public void sdcardWarningShowsUntilShowAgainIsUnticked() {
        // A stored removable-card path, so the preference has a location to switch to.
        YTD.settings.edit().putString("DOWNLOAD_DIR_REM_SDCARD", "/storage/sdcard1").commit();
        SettingsFragment f = open();
        tap(f, "rem_sdcard_location");
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(f.getString(R.string.rem_sdcard_use_warning), ((TextView) warning.findViewById(R.id.msg)).getText().toString());
        ((CheckBox) warning.findViewById(R.id.showAgain)).setChecked(false);
        // Confirming with show-again unticked stores false, so later taps skip the warning.
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(50);
        assertFalse(YTD.settings.getBoolean("rem_sdcard_use_warning_pref", true));
        tap(f, "rem_sdcard_location");
        // Two more taps toggle off and back on; the same dialog being latest proves no new warning
        // was built.
        tap(f, "rem_sdcard_location");
        assertTrue(f.remSdcardPreference.isChecked());
        assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void notificationSettingsResetTheChannelsAndOpenTheSystemScreen() {
        SettingsFragment f = open();
        NotificationManager nm = (NotificationManager) f.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // No channels exist until the tap recreates the two defaults.
        assertEquals(0, nm.getNotificationChannels().size());
        tap(f, "notification_defaults");
        assertEquals(2, nm.getNotificationChannels().size());
        Intent started = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals(f.getActivity().getPackageName(), started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void clearDashboardDeletesTheFinishedList() throws Exception {
        // A one-entry dashboard file; confirming the dialog removes the whole file.
        Files.write(YTD.dashboardFile.toPath(), "{\"1\": {\"status\": \"Completed\"}}".getBytes());
        tap(open(), "clear_dashboard");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(50);
        assertFalse(YTD.dashboardFile.exists());
    }

    @Test
    public void logIsEmptyUntilLoggingIsOnThenItIsMailed() throws Exception {
        // A stored flag makes the logging tap skip the update check.
        YTD.settings.edit().putInt("YTD_UPGRADABLE_FLAG", YTD.NOT_UPGRADABLE).commit();
        SettingsFragment f = open();
        // the host has no logcat command
        tap(f, "send_log");
        // The log is collected in the background, so the test polls until a toast appears.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(f.getString(R.string.logcat_empty), ShadowToast.getTextOfLatestToast());

        // a stored flag: no update check, logging turns on and falls back to the app's own log
        tap(f, "enable_logging");
        assertTrue(f.enableLoggingPreference.isChecked());
        assertTrue(YTD.settings.getBoolean("alt_log_enabled", false));
        tap(f, "send_log");
        waitFor(() -> shadowOf(screen.get()).peekNextStartedActivity() != null);
        // The started activity is a chooser whose EXTRA_INTENT carries the actual send intent.
        Intent mail = shadowOf(screen.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The attachment is served through the app's provider, not as a file path.
        assertEquals(Uri.parse("content://caldalio.youtube.downloader.provider/logs/alt_log.txt"),
                mail.getParcelableExtra(Intent.EXTRA_STREAM));
        // The app's own log recorded the button press, so that fallback log is what gets mailed.
        assertTrue(new String(Files.readAllBytes(YTD.altLogFile.toPath())).contains("send logcat pressed"));
    }
}
