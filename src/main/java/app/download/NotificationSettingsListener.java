/*
 * Clicking the notification preference first resets the app's notification defaults through
 * NotificationHelper and then opens the system notification settings page for this app. The click
 * is always reported as handled.
 */
package app.download;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

import caldalio.youtube.downloader.YTD;

import app.notification.NotificationHelper;

class NotificationSettingsListener implements Preference.OnPreferenceClickListener {
    final SettingsFragment fragment;

    NotificationSettingsListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The NotificationManager is taken from the application context, not from the fragment's
        // activity.
        NotificationHelper.resetDefaults((NotificationManager) YTD.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE));

        // open the Android System notification settings for the app
        Intent viewConfig = new Intent();
        viewConfig.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        // Both the older app_package/app_uid extras and the android.provider.extra.APP_PACKAGE key
        // are set, so Android releases that read either form can find the app's page.
        viewConfig.putExtra("app_package", YTD.getAppContext().getPackageName());
        viewConfig.putExtra("app_uid", YTD.getAppContext().getApplicationInfo().uid);
        viewConfig.putExtra("android.provider.extra.APP_PACKAGE", YTD.getAppContext().getPackageName());
        // Started from the fragment, so the settings page opens on top of the settings activity.
        fragment.startActivity(viewConfig);
        return true;
    }
}
