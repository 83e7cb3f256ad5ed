package settings.preferences;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import app.logging.AppLog;
import app.storage.MediaUtils;
import app.storage.PopUpDialog;
import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;
import caldalio.youtube.downloader.menu.DonateActivity;

@SuppressLint("SetJavaScriptEnabled")
public class DonateFragment extends PreferenceFragment {

    /**
     * Copies the text after the first colon of the URI to the clipboard and reports it. A URI
     * without a colon makes tmp[1] throw. A later colon cuts the address short, so "a:b:c" gives
     * "b".
     */
    final void copyWalletAddress(String url, int icon) {
        String[] tmp = url.split(":");
        String address = tmp[1];

        AppLog.warn("No wallet app found. Copying address " + address + " to clipboard", DonateActivity.logTag);
        ClipData clip = ClipData.newPlainText("simple text", address);

        ClipboardManager clipboard = (ClipboardManager) YTD.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a clipboard service, nothing is copied and no dialog appears.
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
             // The dialog is shown only while the fragment is attached and has an activity.
             if (isAdded()) {
                 PopUpDialog.create().show(
                         YTD.getAppContext().getString(R.string.information),
                         YTD.getAppContext().getString(R.string.wallet_address_copy_msg, address),
                         icon,
                         getActivity());
             }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.donate);

        // Both keys must exist in the donate XML, or findPreference returns null and this line
        // throws.
        findPreference("paypal_me").setOnPreferenceClickListener(new DonatePaypalClickListener(this));
        findPreference("bitcoin").setOnPreferenceClickListener(new DonateBitcoinClickListener(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Paints the list background with the current theme color.
        view.setBackgroundColor(ContextCompat.getColor(YTD.getAppContext(), MediaUtils.getBackgroundColorRes()));
        return view;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        try {
            // A nested screen opens in its own dialog, so that window's background is painted with
            // the theme color too. Any error is printed, and the click still goes on to default
            // handling.
            if (preference instanceof PreferenceScreen) {
                if (((PreferenceScreen)preference).getDialog() != null) {
                    ((PreferenceScreen)preference).getDialog().getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(YTD.getAppContext(), MediaUtils.getBackgroundColorRes()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
