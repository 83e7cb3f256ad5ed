/*
 * Tests the update check: the updates screen's preferences, UpdateAppService,
 * VersionCheckTask.handleVersionResult, and UpdateChecker.compare and parse. A result is seven
 * strings: the sign comparing the online version with the installed one, then the stable version,
 * date and changelog, then the beta's version, date and changelog. Handling a result writes
 * YTD_UPGRADABLE_FLAG into YTD.settings, may show an alert whose R.id.msg holds the message, and
 * stops the service. The helpers run the started service and drain the main looper, since results
 * and dialogs arrive as posted tasks.
 */
package caldalio.youtube.downloader.update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;
import caldalio.youtube.downloader._MainActivity;
import caldalio.youtube.downloader.menu.UpdatesActivity;
import static app.download.SettingsScreenTest.tap;
import videosite.VideoSite;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    static int flag() {
        // Reads 0 when the flag is unset; tests use contains to tell unset apart.
        return YTD.settings.getInt("YTD_UPGRADABLE_FLAG", 0);
    }

    static void idle(long millis) {
        // idleFor moves the main looper's clock forward and runs every task due by then; 0 runs
        // only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }


    static PreferenceFragment updatesScreen() {
        UpdatesActivity a = Robolectric.buildActivity(UpdatesActivity.class).setup().get();
        return (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
    }

    // a manual check's service over the updates screen
    static UpdateAppService service(boolean beta) {
        updatesScreen();
        UpdateAppService s = Robolectric.buildService(UpdateAppService.class).create().get();
        // A manual check: autoUpdate is off and betaUpdate is set as asked.
        s.autoUpdate = false;
        s.betaUpdate = beta;
        return s;
    }

    // runs the service the app started and waits for its check against the stand-in
    static void runStartedCheck() throws InterruptedException {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(UpdateAppService.class, started).create().startCommand(0, 1);
        // Polls up to 100 times at 100 ms, about ten seconds, until the flag key exists, running
        // main-looper tasks each time; the final idle lets the dialog appear.
        for (int i = 0; i < 100 && !YTD.settings.contains("YTD_UPGRADABLE_FLAG"); i++) {
            Thread.sleep(100);
            idle(0);
        }
        idle(50);
    }

    static String dialogText() {
        idle(50);
        // Reads the message view of the latest alert dialog, so the test must have shown one.
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.msg)).getText().toString();
    }

    @Test
    public void manualCheckShowsTheNewVersionThenIsDisabled() throws Exception {
        // The online stable version is 1.2.0 and the beta is 1.3.0; with the beta switch off, the
        // dialog names 1.2.0.
        VideoSite.start().setUpdateVersion("1.2.0", "1.3.0");
        Preference check = updatesScreen().findPreference("update_check");
        check.getOnPreferenceClickListener().onPreferenceClick(check);
        runStartedCheck();
        assertEquals(YTD.UPGRADABLE, flag());
        // Passing dialogText() as the assertion message shows the actual text on failure.
        assertTrue(dialogText(), dialogText().startsWith("Version 1.2.0 is available."));
        // A newly built updates screen shows the check preference disabled once an update is
        // known.
        assertFalse(updatesScreen().findPreference("update_check").isEnabled());
    }

    @Test
    public void automaticCheckAtStartIsSilentWhenUpToDate() throws Exception {
        // An automatic check that finds the same version sets NOT_UPGRADABLE and shows no dialog.
        VideoSite.start().setUpdateVersion("1.0.0", "1.0.0");
        Robolectric.buildActivity(_MainActivity.class).setup();
        runStartedCheck();
        assertEquals(YTD.NOT_UPGRADABLE, flag());
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void betaResultShowsTheBetaAndKeepsTheFlag() {
        // With beta on, the beta's 1.2 is offered instead of 1.1, and the flag is left unwritten.
        new VersionCheckTask(service(true)).handleVersionResult(new String[]{">", "1.1", "d1", "c1", "1.2", "d2", "c2"});
        assertTrue(dialogText().startsWith("Version 1.2 is available."));
        assertFalse(YTD.settings.contains("YTD_UPGRADABLE_FLAG"));
    }

    @Test
    public void latestInstalledIsTold() {
        UpdateAppService s = service(false);
        new VersionCheckTask(s).handleVersionResult(new String[]{"==", "1.0.0", "", "", "1.0.0", "", ""});
        assertEquals(s.getString(R.string.upgrade_latest_installed), dialogText());
        assertEquals(YTD.NOT_UPGRADABLE, flag());
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void olderOnlineOrNoAnswerStopsQuietly() {
        UpdateAppService s = service(false);
        // An empty result writes no flag and stops the service; an older online version then sets
        // NOT_UPGRADABLE without a dialog.
        new VersionCheckTask(s).handleVersionResult(UpdateChecker.EMPTY_RESULT);
        assertFalse(YTD.settings.contains("YTD_UPGRADABLE_FLAG"));
        assertTrue(shadowOf(s).isStoppedBySelf());
        new VersionCheckTask(service(false)).handleVersionResult(new String[]{"<", "0.9", "", "", "0.9", "", ""});
        assertEquals(YTD.NOT_UPGRADABLE, flag());
        idle(50);
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void versionsCompareByNumberAndBetaFollowsStable() throws Exception {
        // Parts compare as numbers, so 10 beats 9, and a missing part counts as 0, so 1.0 equals
        // 1.0.0.
        assertEquals(">", UpdateChecker.compare("1.10.0", "1.9.9"));
        assertEquals("==", UpdateChecker.compare("1.0", "1.0.0"));
        assertEquals("<", UpdateChecker.compare("0.9.12", "1.0.0"));
        // The JSON has only stable fields, so the beta fields repeat them and with beta on the
        // same 1.0.1 is offered.
        String[] r = UpdateChecker.parse(new VersionCheckTask(service(true)), "{\"version\":\"1.0.1\",\"date\":\"d\",\"changelog\":\"c\"}");
        assertArrayEquals(new String[]{">", "1.0.1", "d", "c", "1.0.1", "d", "c"}, r);
    }

    @Test
    public void betaSwitchAsksTheCheckForTheBeta() {
        PreferenceFragment f = updatesScreen();
        // The switch is turned on before the check, so the started intent carries BETA_UPDATE
        // true.
        tap(f, "update_include_beta");
        tap(f, "update_check");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertTrue(started.getBooleanExtra("BETA_UPDATE", false));
    }

    @Test
    public void storeLinksOpenOrWarnOverTheMainScreen() {
        _MainActivity main = Robolectric.buildActivity(_MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_updates);
        // The updates screen is opened from the intent that the main screen's menu started.
        UpdatesActivity a = Robolectric.buildActivity(UpdatesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        PreferenceFragment f = (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
        tap(f, "apkmirror");
        // Each store link opens its summary text as the intent's data.
        assertEquals(a.getString(R.string.apkmirror_summary), shadowOf(a).getNextStartedActivity().getDataString());
        tap(f, "uptodown");
        assertEquals(a.getString(R.string.uptodown_summary), shadowOf(a).getNextStartedActivity().getDataString());
        // With activity checks on, an intent that no activity can handle fails to start, so the
        // second tap shows the share warning instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(f, "uptodown");
        assertEquals(a.getString(R.string.share_warning), dialogText());
    }
}
