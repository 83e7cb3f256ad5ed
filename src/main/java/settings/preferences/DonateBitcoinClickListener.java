package settings.preferences;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import caldalio.youtube.downloader.R;

/**
 * Opens the bitcoin URI in a wallet app.
 */
class DonateBitcoinClickListener implements Preference.OnPreferenceClickListener {

    final DonateFragment fragment;

    DonateBitcoinClickListener(DonateFragment donateFragment) {
        fragment = donateFragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String url = fragment.getString(R.string.bitcoin_uri);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            fragment.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            fragment.copyWalletAddress(url, R.mipmap.ic_btc);
        }
        return true;
    }
}
