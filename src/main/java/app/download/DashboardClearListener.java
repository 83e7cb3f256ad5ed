/*
 * Handles clicks on the dashboard-clearing preference by passing the settings fragment's host
 * activity to DashboardCleaner.clean.
 */
package app.download;

import android.preference.Preference;

import app.dashboard.DashboardCleaner;

class DashboardClearListener implements Preference.OnPreferenceClickListener {
    final SettingsFragment fragment;

    DashboardClearListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        DashboardCleaner.clean(fragment.getActivity());
        // Returning true tells the framework the click has been handled.
        return true;
    }
}
