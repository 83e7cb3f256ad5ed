package app.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.preference.Preference;
import android.provider.DocumentsContract;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.SettingsActivity;
import caldalio.youtube.downloader.YTD;
import videosite.VideoSite;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    static int flag() {
        return YTD.settings.getInt("YTD_UPGRADABLE_FLAG", 0);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    ActivityController<SettingsActivity> screen;

    SettingsFragment open() {
        screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        return (SettingsFragment) screen.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    // what a preference does when the user picks value
    static boolean pick(Preference p, Object value) {
        return p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
    }

    @After
    public void resetLocale() {
        Locale.setDefault(Locale.US);
    }

    @Test
    public void summariesShowTheChoices() {
        SettingsFragment f = open();
        assertEquals("Dark", f.findPreference("choose_theme").getSummary());
        assertEquals("4", f.findPreference("downloads_pool_size").getSummary());
        assertEquals("Convert to mp3", f.findPreference("audio_extraction_type").getSummary());
        assertEquals(f.getString(R.string.chooser_location_summary), f.findPreference("open_chooser").getSummary());
    }

    @Test
    public void themeChoiceRecreatesOnlyWhenChanged() {
        SettingsFragment f = open();
        Activity before = screen.get();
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
        YTD.settings.edit().putString("lang", "it").commit();
        idle(0);
        assertEquals("Impostazioni", screen.get().getTitle().toString());
    }

    @Test
    public void folderChooserStoresThePickedTree() {
        StorageManager storage = (StorageManager) YTD.getAppContext().getSystemService(Context.STORAGE_SERVICE);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary", new File("/storage/emulated/0"),
                "Internal", Process.myUserHandle(), "mounted").setIsPrimary(true).build());
        SettingsFragment f = open();
        f.onPreferenceTreeClick(f.getPreferenceScreen(), f.findPreference("open_chooser"));
        IntentForResult request = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        assertEquals(11, request.requestCode);

        Intent picked = new Intent().setData(DocumentsContract.buildTreeDocumentUri(
                "com.android.externalstorage.documents", "primary:Movies"));
        shadowOf(screen.get()).receiveResult(request.intent, Activity.RESULT_OK, picked);
        assertEquals("/storage/emulated/0/Movies", YTD.settings.getString("CHOOSER_FOLDER", ""));
        assertEquals("/storage/emulated/0/Movies", YTD.settings.getString("DOWNLOAD_FOLDER", ""));
        assertEquals("/storage/emulated/0/Movies", f.findPreference("open_chooser").getSummary());
    }

    // turns logging on with no flag stored: the app first checks the stand-in's update page
    static SettingsFragment enableLogging(SettingsFragment f) throws InterruptedException {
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
        YTD.settings.edit().putInt("YTD_UPGRADABLE_FLAG", YTD.UPGRADABLE).commit();
        new UpdateCheckTask(f).processVersion("e");
        assertEquals(YTD.UPGRADABLE, flag());
        assertFalse(f.enableLoggingPreference.isChecked());

        new UpdateCheckTask(f).processVersion("<");
        assertEquals(YTD.NOT_UPGRADABLE, flag());
        assertTrue(f.enableLoggingPreference.isChecked());
    }
}
