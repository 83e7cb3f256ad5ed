/*
 * Passes the newly chosen download pool size, together with the stored one, to DownloadPoolConfig
 * whenever the setting changes.
 */
package app.download;

import android.preference.Preference;

import caldalio.youtube.downloader.YTD;

import app.manager.DownloadPoolConfig;

class ThreadPoolSizeListener implements Preference.OnPreferenceChangeListener {
    final SettingsFragment fragment;

    ThreadPoolSizeListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The stored value is a string, "4" when absent, parsed before the change is saved; a
        // non-numeric string in either place throws NumberFormatException.
        int actualPoolSize = Integer.parseInt(YTD.settings.getString("downloads_pool_size", "4"));
        DownloadPoolConfig.applyPoolSize(Integer.parseInt((String) newValue), actualPoolSize);
        return true;
    }
}
