/*
 * Checks the about, tutorials and donate preference screens. open builds an activity and returns
 * its PreferenceFragment, and click fires a preference's listener and returns the next intent the
 * screen started. dialogText reads the message of the newest alert dialog. open sets the screen
 * field that click reads, so each test calls open first. Intents aimed at the app's own document
 * screens are fed back into Robolectric to build and check those activities.
 */
package settings.preferences;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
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

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.docs.ChangelogActivity;
import caldalio.youtube.downloader.docs.CreditsShowActivity;
import caldalio.youtube.downloader.docs.LicensesShowActivity;
import caldalio.youtube.downloader.menu.AboutActivity;
import caldalio.youtube.downloader.menu.DonateActivity;
import caldalio.youtube.downloader.menu.TutorialsActivity;

@RunWith(RobolectricTestRunner.class)
public class AboutScreensTest {
    /**
     * Activity last built by open; click reads its started intents, so it must be set before any
     * click.
     */
    Activity screen;

    PreferenceFragment open(Class<? extends Activity> activity) {
        screen = Robolectric.buildActivity(activity).setup().get();
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
    }

    // taps the entry and returns the screen the app started
    Intent click(PreferenceFragment f, String key) {
        Preference p = f.findPreference(key);
        // The listener must report the click as handled.
        assertTrue(p.getOnPreferenceClickListener().onPreferenceClick(p));
        // 50 ms lets posted dialogs and intents appear.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        // Gives null when the click started nothing, such as when it only showed a dialog.
        return shadowOf(screen).getNextStartedActivity();
    }

    static String dialogText() {
        // Assumes the newest dialog's layout has a TextView with id msg.
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.msg)).getText().toString();
    }

    @Test
    public void changelogShowsWhatsNewAndGoesUpToAbout() {
        Intent started = click(open(AboutActivity.class), "changelog");
        ChangelogActivity changelog = Robolectric.buildActivity(ChangelogActivity.class, started).setup().get();
        Context c = RuntimeEnvironment.getApplication();
        // The changelog view shows the what's-new text, a newline, then the full changelog.
        assertEquals(c.getString(R.string.whats_new_log) + "\n" + c.getString(R.string.changelog),
                ((TextView) changelog.findViewById(R.id.changelog)).getText().toString());
        // Up navigation leads to AboutActivity, and the home menu item is handled.
        assertEquals(AboutActivity.class.getName(), changelog.getParentActivityIntent().getComponent().getClassName());
        assertTrue(shadowOf(changelog).clickMenuItem(android.R.id.home));
    }

    @Test
    public void creditsEulaAndLicenses() {
        PreferenceFragment about = open(AboutActivity.class);
        Activity credits = Robolectric.buildActivity(CreditsShowActivity.class, click(about, "credits")).setup().get();
        assertEquals(screen.getString(R.string.credits), ((TextView) credits.findViewById(R.id.changelog)).getText().toString());
        // The EULA opens as a dialog whose text ends with its second part.
        click(about, "eula");
        assertTrue(dialogText().endsWith(screen.getString(R.string.eula_pt2)));
        Intent licenses = click(about, "licenses");
        Activity shown = Robolectric.buildActivity(LicensesShowActivity.class, licenses).setup().get();
        // The licenses screen lists five entries.
        assertEquals(5, ((PreferenceFragment) shown.getFragmentManager().findFragmentById(android.R.id.content))
                .getPreferenceScreen().getPreferenceCount());
    }

    @Test
    public void shareAndTranslatorsOpenOtherApps() {
        PreferenceFragment about = open(AboutActivity.class);
        Intent chooser = click(about, "share");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(screen.getString(R.string.share_message), share.getStringExtra(Intent.EXTRA_TEXT));
        // The translators entry starts an intent whose data is exactly its summary string.
        assertEquals(screen.getString(R.string.translators_summary), click(about, "translators").getDataString());
    }

    @Test
    public void eachTutorialOpensFromTheList() {
        PreferenceFragment tutorials = open(TutorialsActivity.class);
        int[] texts = {R.string.tutorial_search_text, R.string.tutorial_share_text,
                R.string.tutorial_dashboard_text, R.string.tutorial_ssh_text};
        for (int i = 0; i < texts.length; i++) {
            // Each round opens the list again, picks entry i and expects texts[i] as the message
            // of the dialog that follows.
            click(tutorials, "tutorials_read");
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            assertEquals(screen.getString(texts[i]), dialogText());
        }
    }

    @Test
    public void donateOpensPaypalAndAWalletOrCopiesTheAddress() {
        PreferenceFragment donate = open(DonateActivity.class);
        // Without activity checks, both entries start an intent whose data is their link string.
        assertEquals(screen.getString(R.string.paypal_me_link), click(donate, "paypal_me").getDataString());
        assertEquals(screen.getString(R.string.bitcoin_uri), click(donate, "bitcoin").getDataString());

        // checkActivities(true) makes starting an intent that no activity handles fail, so the
        // bitcoin entry copies the address instead and shows a message naming it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(donate, "bitcoin");
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ytd-donations", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(screen.getString(R.string.wallet_address_copy_msg, "ytd-donations"), dialogText());
    }
}
