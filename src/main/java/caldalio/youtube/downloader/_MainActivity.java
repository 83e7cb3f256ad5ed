/*
 * Runs the launcher screen. onCreate builds a ViewPager2 holding the search, formats and dashboard
 * fragments as pages 0, 1 and 2, draws its own strip of tab labels, and starts an update check on
 * a fresh launch. The static mainActivity lets other code hide the keyboard, scroll pages and
 * change the search action items. setActionItems writes the shared actionItems array and
 * invalidates the menu, and onPrepareOptionsMenu then shows each item only on its own page. The
 * dashboard filter opens and closes through broadcasts kept inside this package, and
 * dashboardFilterOpen chooses which of its two menu items appears.
 */
package caldalio.youtube.downloader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import caldalio.youtube.downloader.menu.AboutActivity;
import caldalio.youtube.downloader.menu.DonateActivity;
import caldalio.youtube.downloader.menu.TutorialsActivity;
import caldalio.youtube.downloader.menu.UpdatesActivity;
import caldalio.youtube.downloader.update.UpdateChecker;

import app.dashboard.AppState;
import app.download.TabPagerAdapter;
import app.formats.FormatsFragment;
import app.logging.AppLog;
import app.storage.LocaleContextHelper;
import app.storage.MediaUtils;

import search.FilterMenuItemClickListener;
import search.SearchHistoryDb;

/**
 * The launcher: three tabs (search, formats, dashboard) in a ViewPager2, and the options menu that
 * opens the other screens.
 */
public class _MainActivity extends AppCompatActivity implements SearchHistoryDb.SortListener {
    static final String logTag = _MainActivity.class.getSimpleName();
    /**
     * Both actions are sent with setPackage, so only this app's receivers get them.
     */
    static final String ACTION_SPAWN_DASHBOARD_FILTER = "example.youtube.downloader.ACTION_SPAWN_DASHBOARD_FILTER";
    static final String ACTION_HIDE_DASHBOARD_FILTER = "example.youtube.downloader.ACTION_HIDE_DASHBOARD_FILTER";

    /**
     * Set in onCreate and read by the static helpers; a recreated activity overwrites it.
     */
    @SuppressLint("StaticFieldLeak")
    public static _MainActivity mainActivity;

    // visibility of the search tab's action-bar items set by setActionItems(): search filter, stop search
    static final boolean[] actionItems = {true, false};

    // the dashboard's filter bar is open: its item hides the filter instead of showing it
    boolean dashboardFilterOpen;
    ViewPager2 viewPager;
    TabPagerAdapter tabPagerAdapter;
    LinearLayout tabStrip;

    public static boolean isLandscape() {
        // Falls back to the application context when no activity has been set yet.
        Context context = (mainActivity != null) ? mainActivity : YTD.getAppContext();
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    // hides the soft keyboard after delayMillis
    public static void hideKeyboard(int delayMillis) {
        // Posting to the main looper runs the view work on the UI thread from any caller's thread;
        // a delay of 0 still waits for the next loop turn.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Returns silently when no activity has been set.
                if (mainActivity == null) return;
                InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mainActivity.getWindow().getDecorView().getWindowToken(), 0);
            }
        }, delayMillis);
    }

    // scrolls the pager to page after delayMillis
    public static void scrollToPage(int page, int delayMillis) {
        // Needs onCreate to have run: unlike hideKeyboard, there is no null check here.
        mainActivity.tabPagerAdapter.scrollToPageDelayed(page, delayMillis);
    }

    // shows or hides the search tab's action-bar items; the dashboard's follow its filter bar, whatever the
    // search task passes for them
    public static void setActionItems(boolean searchFilter, boolean stopSearch, boolean dashboardFilter, boolean hideDashboardFilter) {
        // Index 0 is the search filter and index 1 is stop search, as read by
        // onPrepareOptionsMenu.
        actionItems[0] = searchFilter;
        actionItems[1] = stopSearch;
        if (mainActivity != null) {
            // Invalidating makes the system call onPrepareOptionsMenu again, which applies the new
            // flags.
            mainActivity.invalidateOptionsMenu();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Reads YTD.settings, which the application opens before any activity is attached;
        // "default" keeps the application context.
        String locale_tag = YTD.settings.getString("lang", "default");
        AppLog.info("Locale: " + locale_tag, logTag);

        if (!(locale_tag).equals("default")) {
            super.attachBaseContext(LocaleContextHelper.createLocalizedContext(newBase, locale_tag));
        } else {
            super.attachBaseContext(YTD.getAppContext());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static references are set before the fragments are created.
        mainActivity = this;
        // The search tab calls onSortChanged below through this static listener.
        SearchHistoryDb.sortListener = this;
        MediaUtils.applyTheme(this, false);
        setContentView(R.layout.activity_main);
        findViewById(R.id.main_root).setBackgroundResource(MediaUtils.getBackgroundColorRes());

        viewPager = findViewById(R.id.main_pager);
        // The order of the addFragment calls fixes the page indexes that onPrepareOptionsMenu
        // tests: 0 for search, 2 for dashboard.
        tabPagerAdapter = new TabPagerAdapter(this, viewPager);
        tabPagerAdapter.addFragment(new SearchHistoryDb(), getString(R.string.tab_search));
        tabPagerAdapter.addFragment(FormatsFragment.getInstance(), getString(R.string.tab_formats));
        tabPagerAdapter.addFragment(new AppState(), getString(R.string.tab_dashboard));
        // all three tabs stay alive: downloads and searches report to them while another is shown
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(tabPagerAdapter);

        tabStrip = findViewById(R.id.main_tabs);
        for (int i = 0; i < tabPagerAdapter.getItemCount(); i++) {
            TextView tab = new TextView(this);
            tab.setText(tabPagerAdapter.getPageTitle(i));
            tab.setGravity(android.view.Gravity.CENTER);
            tab.setTextColor(MediaUtils.getTextColor());
            // A final copy of i, so each click listener opens its own page.
            final int page = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewPager.setCurrentItem(page);
                }
            });
            // Width 0 with weight 1 gives every label an equal share of the strip; three tabs get
            // a third each.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < tabStrip.getChildCount(); i++) {
                    // The current tab is drawn at full opacity and the others at half.
                    tabStrip.getChildAt(i).setAlpha(i == position ? 1.0F : 0.5F);
                }
                // The visible menu items depend on the page, so the menu is rebuilt on every page
                // change.
                invalidateOptionsMenu();
            }
        });

        // Only a fresh start checks for updates; a recreation with saved state, such as after a
        // rotation, does not.
        if (savedInstanceState == null) {
            UpdateChecker.checkForUpdates(true);
        }
    }

    /**
     * A new sort order was picked in the search tab: the keyboard of the query box gives way to the
     * re-sorted list.
     */
    @Override
    public void onSortChanged() {
        hideKeyboard(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // One listener instance serves both search items.
        FilterMenuItemClickListener filterListener = new FilterMenuItemClickListener();
        menu.findItem(R.id.menu_search_filter).setOnMenuItemClickListener(filterListener);
        menu.findItem(R.id.menu_search_stop).setOnMenuItemClickListener(filterListener);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // the search items belong to the search tab, the dashboard ones to the dashboard tab
        int page = viewPager.getCurrentItem();
        menu.findItem(R.id.menu_search_filter).setVisible(page == 0 && actionItems[0]);
        menu.findItem(R.id.menu_search_stop).setVisible(page == 0 && actionItems[1]);
        menu.findItem(R.id.menu_dashboard_filter).setVisible(page == 2 && !dashboardFilterOpen);
        menu.findItem(R.id.menu_dashboard_filter_hide).setVisible(page == 2 && dashboardFilterOpen);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_dashboard_filter) {
            // Besides the broadcast, the flag flips so that onPrepareOptionsMenu swaps the show
            // and hide items.
            sendBroadcast(new Intent(ACTION_SPAWN_DASHBOARD_FILTER).setPackage(getPackageName()));
            dashboardFilterOpen = true;
            invalidateOptionsMenu();
        } else if (id == R.id.menu_dashboard_filter_hide) {
            sendBroadcast(new Intent(ACTION_HIDE_DASHBOARD_FILTER).setPackage(getPackageName()));
            dashboardFilterOpen = false;
            invalidateOptionsMenu();
        } else if (id == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.menu_updates) {
            startActivity(new Intent(this, UpdatesActivity.class));
        } else if (id == R.id.menu_tutorials) {
            startActivity(new Intent(this, TutorialsActivity.class));
        } else if (id == R.id.menu_donate) {
            startActivity(new Intent(this, DonateActivity.class));
        } else if (id == R.id.menu_about) {
            startActivity(new Intent(this, AboutActivity.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Returning true marks the item as handled, so it is not passed on.
        return true;
    }
}
