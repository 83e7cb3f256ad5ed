/*
 * Runs _MainActivity through its full lifecycle under Robolectric and checks the running app. YTD
 * is the application, the activity is kept in _MainActivity.mainActivity, the main ViewPager2 has
 * three tabs with the expected fragment types and titles, and an automatic update check is
 * started. The second test clicks each options menu item and expects the matching screen to start,
 * pairing the two arrays by index.
 */
package caldalio.youtube.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;


import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dashboard.AppState;
import app.download.TabPagerAdapter;
import app.formats.FormatsFragment;
import caldalio.youtube.downloader.menu.AboutActivity;
import caldalio.youtube.downloader.menu.DonateActivity;
import caldalio.youtube.downloader.menu.TutorialsActivity;
import caldalio.youtube.downloader.menu.UpdatesActivity;
import caldalio.youtube.downloader.update.UpdateAppService;
import search.SearchHistoryDb;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsWithThreeTabsAndChecksForUpdates() {
        _MainActivity activity = Robolectric.buildActivity(_MainActivity.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof YTD);
        assertSame(activity, _MainActivity.mainActivity);
        TabPagerAdapter tabs = (TabPagerAdapter) ((ViewPager2) activity.findViewById(R.id.main_pager)).getAdapter();
        assertEquals(3, tabs.getItemCount());
        assertTrue(tabs.createFragment(0) instanceof SearchHistoryDb);
        assertTrue(tabs.createFragment(1) instanceof FormatsFragment);
        assertTrue(tabs.createFragment(2) instanceof AppState);
        assertEquals("Search", tabs.getPageTitle(0));
        assertEquals("Dashboard", tabs.getPageTitle(2));
        // A fresh fragment would not be added, so this shows the dashboard tab hands back the
        // fragment already attached to the activity.
        assertTrue(tabs.createFragment(2).isAdded());

        // getNextStartedService takes the oldest started service not yet taken, and that is
        // expected to be the update check.
        Intent check = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(UpdateAppService.class.getName(), check.getComponent().getClassName());
        assertTrue(check.getBooleanExtra("AUTO_UPDATE", false));
    }

    @Test
    public void menuOpensEachScreen() {
        _MainActivity activity = Robolectric.buildActivity(_MainActivity.class).setup().get();
        int[] items = {R.id.menu_settings, R.id.menu_updates, R.id.menu_tutorials, R.id.menu_donate, R.id.menu_about};
        Class<?>[] screens = {SettingsActivity.class, UpdatesActivity.class, TutorialsActivity.class,
                DonateActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            // Each click starts one activity and getNextStartedActivity takes it off the list, so
            // item i is matched with screen i.
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
