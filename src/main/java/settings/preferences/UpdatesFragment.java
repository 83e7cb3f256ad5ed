package settings.preferences;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import app.logging.AppLog;
import app.storage.MediaUtils;
import app.storage.PopUpDialog;
import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;
import caldalio.youtube.downloader._MainActivity;
import caldalio.youtube.downloader.menu.UpdatesActivity;

public class UpdatesFragment extends PreferenceFragment {

    /**
     * Starts an external intent. If no app handles it, the failure is logged, and a warning is
     * shown only while the fragment is attached. The dialog is anchored on the main activity.
     */
    final void openExternalIntent(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLog.warn("No suitable Apps found.", UpdatesActivity.logTag);
            if (isAdded()) {
                PopUpDialog.create().show(
                        YTD.getAppContext().getString(R.string.warning),
                        YTD.getAppContext().getString(R.string.share_warning),
                        1,
                        _MainActivity.mainActivity);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.updates);

        Preference updateCheck = findPreference("update_check");
        // When the flag equals YTD.UPGRADABLE, the update check is disabled and gets no
        // click listener.
        if (YTD.settings.getInt("YTD_UPGRADABLE_FLAG", YTD.UPGRADABLE_FLAG_DEFAULT) != YTD.UPGRADABLE) {
            updateCheck.setOnPreferenceClickListener(new UpdateCheckClickListener(this));
        } else {
            updateCheck.setEnabled(false);
        }

        Preference updateIncludeBeta = findPreference("update_include_beta");
        // The same check, applied to the beta preference; the stored flag is read again here.
        if (YTD.settings.getInt("YTD_UPGRADABLE_FLAG", YTD.UPGRADABLE_FLAG_DEFAULT) != YTD.UPGRADABLE) {
            updateIncludeBeta.setOnPreferenceClickListener(new BetaUpdateClickListener(this, updateIncludeBeta));
        } else {
            updateIncludeBeta.setEnabled(false);
        }

        // Every key below must exist in the updates XML, or findPreference returns null and the
        // call throws.
        findPreference("ytd_github_blog").setOnPreferenceClickListener(new GithubBlogClickListener(this));
        findPreference("ytd_github_blog_beta").setOnPreferenceClickListener(new GithubBlogBetaClickListener(this));
        findPreference("telegram_channel").setOnPreferenceClickListener(new TelegramClickListener(this));
        findPreference("crowdin_project").setOnPreferenceClickListener(new CrowdinClickListener(this));
        findPreference("xda").setOnPreferenceClickListener(new XdaClickListener(this));
        findPreference("apkmirror").setOnPreferenceClickListener(new ApkMirrorClickListener(this));
        findPreference("uptodown").setOnPreferenceClickListener(new UptodownClickListener(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Paints the list background with the current theme color.
        view.setBackgroundColor(ContextCompat.getColor(YTD.getAppContext(), MediaUtils.getBackgroundColorRes()));
        return view;
    }
}
