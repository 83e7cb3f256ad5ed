/*
 * Builds an AlertDialog with a message view, an icon and a single positive button, then shows it
 * after a short Handler delay through DialogShowRunnable. When a preference key is given, the
 * layout adds a pre-checked "show again" box, and ShowAgainClickListener stores false under that
 * key when the box is unchecked. Later calls with that key skip the dialog once it reads false.
 * The convenience methods all fix the delay at 5 ms and differ only in key and text size.
 */
package app.storage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import caldalio.youtube.downloader.R;
import caldalio.youtube.downloader.YTD;

import app.logging.AppLog;

@SuppressLint({"InflateParams"})
public class PopUpDialog {

    static final String logTag = "s";

    // Shared by every instance: the box of the most recently built preference dialog.
    static CheckBox showAgainCheckBox = null;

    public static PopUpDialog create() {
        return new PopUpDialog();
    }

    // new Handler() binds to the calling thread's Looper, so showDialog must be called from a
    // thread that has one, normally the UI thread.
    private void showDelayed(Activity activity, AlertDialog.Builder builder, int delayMillis) {
        new Handler().postDelayed(new DialogShowRunnable(this, activity, builder), delayMillis);
    }


    public void show(String title, String message, int icon, Activity activity) {
        showDialog(title, message, icon, activity, null, 5, false);
    }

    @SuppressLint("NewApi")
    public void showDialog(String title, String message, int icon, Activity activity, String prefKey, int timeout, boolean small) {
        TextView dialogMessage;

        if (activity == null) {
            AppLog.warn("PopUp not showed due to Activity null", logTag);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);

        if (prefKey != null) {
            View msgTextView = LayoutInflater.from(activity).inflate(R.layout.dialog_msg_text_and_checkbox, null);
            dialogMessage = msgTextView.findViewById(R.id.msg);
            dialogMessage.setText(message);
            dialogMessage.setTextColor(MediaUtils.getTextColor());
            // The shared static box is replaced with this dialog's box, while
            // ShowAgainClickListener reads the box from the clicked dialog itself.
            showAgainCheckBox = msgTextView.findViewById(R.id.showAgain);
            showAgainCheckBox.setChecked(true);
            showAgainCheckBox.setText(YTD.getAppContext().getString(R.string.show_again_checkbox));
            showAgainCheckBox.setTextColor(MediaUtils.getTextColor());
            builder.setView(msgTextView);
        } else {
            View msgTextView = LayoutInflater.from(activity).inflate(R.layout.dialog_msg_text, null);
            dialogMessage = msgTextView.findViewById(R.id.msg);
            if (small) {
                dialogMessage.setTextAppearance(android.R.style.TextAppearance_Small);
            }
            dialogMessage.setText(message);
            dialogMessage.setTextColor(MediaUtils.getTextColor());
            builder.setView(msgTextView);
        }

        // Icon codes 0 and 1 map to the bundled info and warning drawables, so 1 becomes
        // ic_dialog_warning_light. Any other value is passed to setIcon as a drawable resource id.
        if (icon == 0) {
            icon = R.drawable.ic_dialog_info_light;
        } else if (icon == 1) {
            icon = R.drawable.ic_dialog_warning_light;
        }
        builder.setIcon(icon);

        builder.setPositiveButton(activity.getString(R.string.dialogs_positive),
                new ShowAgainClickListener(this, prefKey));

        // A missing key counts as true, so a preference dialog keeps showing until its box has
        // been unchecked once.
        if (prefKey != null) {
            if (YTD.settings.getBoolean(prefKey, true)) {
                showDelayed(activity, builder, timeout);
            }
        } else {
            showDelayed(activity, builder, timeout);
        }
    }


    public void showDialogWithPreference(String title, String message, int icon, Activity activity, String prefKey, boolean small) {
        showDialog(title, message, icon, activity, prefKey, 5, small);
    }


    public void showSimpleDialog(String title, String message, int icon, Activity activity, boolean small) {
        showDialog(title, message, icon, activity, null, 5, small);
    }
}
