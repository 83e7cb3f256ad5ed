/*
 * Holds the pages of a ViewPager2 as two parallel lists of fragments and titles, filled through
 * addFragment. The adapter hands back the stored fragment instances by position and reports the
 * fragment count as the page count. Page changes go through the ViewPager2 passed in, either now
 * or after a delay.
 */
package app.download;

import android.os.Handler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentStateAdapter {
    /**
     * Raw lists kept in parallel: index i of fragments belongs to index i of titles, which
     * addFragment keeps by appending to both.
     */
    private final List fragments = new ArrayList<Fragment>();
    private final List titles = new ArrayList<String>();
    private final ViewPager2 viewPager;

    public TabPagerAdapter(FragmentActivity fm, ViewPager2 viewPager) {
        super(fm);
        this.viewPager = viewPager;
    }

    private void selectPage(int pageIndex) {
        viewPager.setCurrentItem(pageIndex);
    }

    @Override
    public Fragment createFragment(int position) {
        // Returns the instance added earlier rather than building a new one; a position beyond the
        // added pages throws IndexOutOfBoundsException.
        return (Fragment) fragments.get(position);
    }

    public void addFragment(Fragment f, String title) {
        fragments.add(f);
        titles.add(title);
    }

    public int getCurrentPage() {
        return viewPager.getCurrentItem();
    }

    public CharSequence getPageTitle(int position) {
        // Titles are kept separately from fragments and looked up by the same index.
        return (CharSequence) titles.get(position);
    }

    public void scrollToPageDelayed(final int pageIndex, int delayMillis) {
        final TabPagerAdapter tabPagerAdapter = this;

        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread.
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        tabPagerAdapter.selectPage(pageIndex);
                    }
                },
                delayMillis);
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }
}
