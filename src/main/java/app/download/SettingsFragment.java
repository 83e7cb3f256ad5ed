/*
 * Builds the settings screen from R.xml.settings and keeps its summaries and enabled states in
 * step with the stored settings. onCreate sets SettingsActivity.chosenFolder, fills every summary
 * and attaches the listener classes of this package. Those listeners call back into the
 * package-private fields and methods here. Between onResume and onPause the fragment also listens
 * to shared-preference changes and refreshes the dependent preferences after each one. The folder
 * chooser sends a document-tree pick to onActivityResult, which takes a persistable permission and
 * stores the chosen path in two settings.
 */
package app.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.SettingsActivity;
import caldalio.youtube.downloader.YTD;

import search.SearchHistoryDb;

import app.logging.AppLog;
import app.storage.MediaUtils;
import app.storage.PopUpDialog;
import app.storage.StorageFileUtils;

import java.io.IOException;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    static final String LOG_TAG = "o";

    /**
     * Static handle to the screen, set in onCreate and replaced each time a fragment is created.
     */
    public static PreferenceScreen preferenceScreen;

    Preference clearSearchHistoryPreference;
    Preference clearDashboardPreference;
    Preference notificationPreference;
    Preference themePreference;
    Preference languagePreference;
    Preference poolSizePreference;
    private Preference sendLogPreference;

    /**
     * Set in onCreate and read by RemSdcardWarningListener to tell which way the switch went.
     */
    SwitchPreference remSdcardPreference;
    /**
     * Read by LoggingToggleListener and written by UpdateCheckTask; it stays null until the end of
     * onCreate.
     */
    TwoStatePreference enableLoggingPreference;

    /**
     * Returns whether logging may be enabled. A flag equal to YTD.UPGRADABLE shows the update warning and
     * returns false. Any other flag shows the log collection notice and returns true.
     */
    final boolean handleUpdateFlag(int actualFlag) {
        if (actualFlag == YTD.UPGRADABLE) {
            AppLog.warn("showing the update available warning", LOG_TAG);

            PopUpDialog.create().show(
                    YTD.getAppContext().getString(R.string.information),
                    YTD.getAppContext().getString(R.string.update_available_warning),
                    0, getActivity());
            return false;
        } else {
            AppLog.verbose("enabling log collection", LOG_TAG);
            PopUpDialog.create().show(YTD.getAppContext().getString(R.string.information), YTD.getAppContext().getString(R.string.logcat_base_method),
                    0, getActivity());

            // checkLogcatSupport sets "log_method_chosen" whatever its outcome, so this probe runs
            // only once per install of the settings.
            if (!YTD.settings.getBoolean("log_method_chosen", false)) {
                AppLog.info("one-time choose how to collect the app's log", LOG_TAG);
                checkLogcatSupport();
            }
            return true;
        }
    }

    private void updateSdcardPreferences() {
        // An empty default means "no removable sdcard folder stored", which disables the switch
        // below.
        String temp_rem_sdcard_dir = YTD.settings.getString("DOWNLOAD_DIR_REM_SDCARD", "");
        // A local that shadows the field, looked up again so this method works before onCreate
        // assigns the field.
        SwitchPreference remSdcardPreference = (SwitchPreference) findPreference("rem_sdcard_location");
        ListPreference stdLocationPreference = (ListPreference) getPreferenceScreen().findPreference("standard_location");

        if (TextUtils.isEmpty(temp_rem_sdcard_dir)) {
            // The switch is only ever disabled here, never re-enabled, so it stays disabled for
            // the life of this screen.
            remSdcardPreference.setEnabled(false);
        }

        // The standard location is editable only while the removable-sdcard switch is off;
        // switching it on greys out the list.
        stdLocationPreference.setEnabled(!remSdcardPreference.isChecked());
    }

    private void updateAudioPreferences() {
        String audioType = YTD.settings.getString("audio_extraction_type", "conv");

        Preference mp3BitratePreference = findPreference("auto_task_mp3_bitrates");
        // The bitrate choice applies only to the "conv" extraction type, which is also assumed
        // when nothing is stored; any other type disables it.
        mp3BitratePreference.setEnabled(audioType.equals("conv"));
    }

    /**
     * Walks categories and nested screens depth-first and gives each leaf its summary. The
     * "open_chooser" screen is treated as a leaf so it receives the folder summary instead of
     * being descended into.
     */
    private void setSummariesRecursively(Preference preference) {
        if (preference instanceof PreferenceCategory) {
            PreferenceCategory preferenceCategory = (PreferenceCategory) preference;
            for (int j = 0; j < preferenceCategory.getPreferenceCount(); j++) {
                Preference singlePref = preferenceCategory.getPreference(j);
                setSummariesRecursively(singlePref);
            }
        } else if (preference instanceof PreferenceScreen && !preference.getKey().equals("open_chooser")) {
            PreferenceScreen preferenceScreen = (PreferenceScreen) preference;
            for (int j = 0; j < preferenceScreen.getPreferenceCount(); j++) {
                Preference singlePref = preferenceScreen.getPreference(j);
                setSummariesRecursively(singlePref);
            }
        } else {
            updateSummary(preference);
        }
    }

    /**
     * Requires SearchHistoryDb.instance to be non-null; callers check this first. Returns true
     * when at least one history entry exists.
     */
    final boolean hasSearchHistory() {
        String[] databaseHistory;
        SearchHistoryDb.instance.open();
        databaseHistory = SearchHistoryDb.instance.getHistory();
        SearchHistoryDb.instance.close();
        return databaseHistory.length > 0;
    }

    /**
     * With "alt_log_enabled" on, the title gets YTD.altLogFile.length() appended in brackets, formatted by
     * MediaUtils.formatSize.
     */
    final void updateLogcatTitle() {
        if (YTD.settings.getBoolean("alt_log_enabled", false)) {
            String size = MediaUtils.formatSize(YTD.altLogFile.length(), false);
            String title = YTD.getAppContext().getString(R.string.logcat_send_title) + " (" + size + ")";
            sendLogPreference.setTitle(title);
        } else {
            // Drops the size suffix when the alternate log is off.
            sendLogPreference.setTitle(R.string.logcat_send_title);
        }
    }

    /**
     * The checks are independent and matched by type and key. A null preference, as findPreference
     * returns for an unknown key, passes through every instanceof test and changes nothing.
     */
    private void updateSummary(Preference preference) {
        if (preference instanceof ListPreference) {
            ListPreference list_pref = (ListPreference) preference;
            // A list shows the readable entry of its current value, not the stored value.
            preference.setSummary(list_pref.getEntry());
        }

        if (preference instanceof PreferenceScreen && preference.getKey().equals("open_chooser")) {
            preference.setSummary(SettingsActivity.chosenFolder);
        }

        if (preference instanceof SwitchPreference && preference.getKey().equals("rem_sdcard_location")) {
            // Shows the stored removable-sdcard path, or an empty summary when none is stored.
            preference.setSummary(YTD.settings.getString("DOWNLOAD_DIR_REM_SDCARD", ""));
        }

        if (preference instanceof SwitchPreference && preference.getKey().equals("autoupdate_mode_download")) {
            String summary;

            // The summary follows the stored boolean, so it is right only after the switch's
            // change has been saved, as it is when called from onSharedPreferenceChanged.
            boolean downloadAutoUpdate = YTD.settings.getBoolean("autoupdate_mode_download", false);

            if (downloadAutoUpdate) {
                summary = YTD.getAppContext().getString(R.string.autoupdate_mode_download_summary);
            } else {
                summary = YTD.getAppContext().getString(R.string.autoupdate_mode_notify_summary);
            }

            preference.setSummary(summary);
        }
    }

    // Tries to dump the log with logcat; if that fails or the file is unusable, the alternate log method is enabled
    public void checkLogcatSupport() {
        boolean logcatUnSupported;

        try {
            // -d dumps the log and exits: the file is complete once the process has ended
            Runtime.getRuntime().exec("logcat -d -v time -f " + YTD.logcatFile.getAbsolutePath() + " *:S").waitFor();
            AppLog.info("Able to use logcat command", LOG_TAG);
            // Any one of the three conditions (missing, empty, unreadable) counts as unsupported,
            // even though the command itself ran.
            logcatUnSupported = (!YTD.logcatFile.exists() || YTD.logcatFile.length() == 0 || !YTD.logcatFile.canRead());
            if (logcatUnSupported) {
                AppLog.warn(YTD.logcatFile.getName() + " doesn't exist / is empty / can't be read", LOG_TAG);
            }
        } catch (IOException | InterruptedException e) {
            AppLog.error(LOG_TAG, "Cannot execute logcat command.", e);
            logcatUnSupported = true;
        }

        if (logcatUnSupported) {
            AppLog.warn("Falling back to alternate method.", LOG_TAG);
            // Only ever turned on here; this method never clears "alt_log_enabled".
            YTD.settings.edit().putBoolean("alt_log_enabled", true).apply();
        }
        // Written on success and on failure alike, which is what stops handleUpdateFlag from
        // probing again.
        YTD.settings.edit().putBoolean("log_method_chosen", true).apply();
    }

    /**
     * Refreshes every summary, then stores SettingsActivity.chosenFolder as both the chooser folder and the
     * download folder.
     */
    public void resetFolderPreferences() {

        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            Preference preference = getPreferenceScreen().getPreference(i);
            setSummariesRecursively(preference);
        }

        // Writing these keys also triggers onSharedPreferenceChanged while the fragment is
        // resumed, which refreshes the summaries again.
        YTD.settings.edit().putString("CHOOSER_FOLDER", SettingsActivity.chosenFolder).apply();
        YTD.settings.edit().putString("DOWNLOAD_FOLDER", SettingsActivity.chosenFolder).apply();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (resultCode == Activity.RESULT_OK) {
            Uri dirUri = resultData.getData();

            int takeFlags = resultData.getFlags();
            // Keeps only the read and write grant bits, since takePersistableUriPermission accepts
            // no other flags; for example, read plus write plus a persistable-grant bit leaves
            // just read plus write.
            takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The permission is persisted for any successful result, before the request code is
            // checked.
            this.getActivity().getContentResolver().takePersistableUriPermission(dirUri, takeFlags);

            if (requestCode == 11) {
                // Converts the tree URI into a file-system path, which then becomes the summary
                // and both stored folders.
                SettingsActivity.chosenFolder = StorageFileUtils.getFullPathFromTreeUri(dirUri);
                AppLog.debug("on LOLLIPOP or above - framework file-chooser selection: " + SettingsActivity.chosenFolder, LOG_TAG);
                resetFolderPreferences();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        // Published statically once the XML has been inflated, so other code can reach the current
        // screen.
        preferenceScreen = getPreferenceScreen();

        // Without a stored "CHOOSER_FOLDER", SettingsActivity.chosenFolder holds the placeholder summary
        // text.
        if (YTD.settings.getString("CHOOSER_FOLDER", "").isEmpty()) {
            SettingsActivity.chosenFolder = getString(R.string.chooser_location_summary);
        } else {
            SettingsActivity.chosenFolder = YTD.settings.getString("CHOOSER_FOLDER", "");
        }

        // Enabled states are set before summaries are filled, from the values already stored.
        updateSdcardPreferences();
        updateAudioPreferences();

        // Runs after SettingsActivity.chosenFolder is set, because the "open_chooser" summary reads it.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            Preference preference = getPreferenceScreen().getPreference(i);
            setSummariesRecursively(preference);
        }

        clearSearchHistoryPreference = findPreference("clear_search_history");
        clearSearchHistoryPreference.setOnPreferenceClickListener(new SearchHistoryClearListener(this));

        clearDashboardPreference = findPreference("clear_dashboard");
        clearDashboardPreference.setOnPreferenceClickListener(new DashboardClearListener(this));

        // Assigned to the field here because RemSdcardWarningListener reads it on click.
        remSdcardPreference = (SwitchPreference) getPreferenceScreen().findPreference("rem_sdcard_location");
        remSdcardPreference.setOnPreferenceClickListener(new RemSdcardWarningListener(this));

        notificationPreference = findPreference("notification_defaults");
        notificationPreference.setOnPreferenceClickListener(new NotificationSettingsListener(this));

        themePreference = findPreference("choose_theme");
        themePreference.setOnPreferenceChangeListener(new ThemeChangeListener(this));

        languagePreference = findPreference("lang");
        languagePreference.setOnPreferenceChangeListener(new LanguageChangeListener(this));

        poolSizePreference = findPreference("downloads_pool_size");
        poolSizePreference.setOnPreferenceChangeListener(new ThreadPoolSizeListener(this));

        sendLogPreference = findPreference("send_log");
        sendLogPreference.setOnPreferenceClickListener(new SendLogListener(this));

        // Must run after sendLogPreference is assigned just above, since it sets that preference's
        // title.
        updateLogcatTitle();

        // Assigned last; LoggingToggleListener and UpdateCheckTask rely on it being set before any
        // toggle.
        enableLoggingPreference = (SwitchPreference) findPreference("enable_logging");
        enableLoggingPreference.setOnPreferenceChangeListener(new LoggingToggleListener(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view != null) {
            try {
                // A NullPointerException while colouring is caught and printed, and the view is
                // returned uncoloured.
                view.setBackgroundColor(ContextCompat.getColor(YTD.getAppContext(), MediaUtils.getBackgroundColorRes()));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so changes are tracked only while the fragment
        // is resumed.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
        try {
            // Nested screens open in their own dialog, whose background is coloured the same way
            // as the main view; any exception here is printed and the click still proceeds.
            if (preference instanceof PreferenceScreen && ((PreferenceScreen) preference).getDialog() != null) {
                ((PreferenceScreen) preference).getDialog().getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(YTD.getAppContext(), MediaUtils.getBackgroundColorRes()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The folder chooser: onActivityResult takes the picked tree with request code 11.
        if ("open_chooser".equals(preference.getKey())) {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 11);
            return true;
        }

        // Every other preference goes through the default handling, which also opens nested
        // screens.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume; summaries are not refreshed here, only on later changes.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Runs after a value has been stored, so every refresh below reads the new value.
        updateSummary(findPreference(key));
        updateSdcardPreferences();
        updateAudioPreferences();
        updateLogcatTitle();
    }
}
