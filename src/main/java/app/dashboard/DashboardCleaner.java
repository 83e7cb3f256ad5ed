/*
 * Builds and shows the clear-dashboard dialog. It rereads DashboardData, inflates the
 * two-check-box layout and links the boxes. The OK button gets ClearDashboardDialogListener with
 * both boxes, and Cancel does nothing.
 */
package app.dashboard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import caldalio.youtube.downloader.R;

import app.storage.MediaUtils;

/**
 * The clear-dashboard dialog, from the dashboard's tool and from the settings.
 */
public class DashboardCleaner {

    /**
     * Two check boxes: "force" (stop the active downloads and FFmpeg) and "delete the files";
     * deleting the files needs the downloads stopped, so checking it checks "force" too.
     */
    @SuppressLint("InflateParams")
    public static void clean(Activity activity) {
        // ClearDashboardDialogListener reads the active and paused entries from the text read here
        DashboardData.reload();
        // Inflated with a null parent because the AlertDialog supplies the container; the
        // SuppressLint above silences the lint warning for that.
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_clear_dashboard, null);
        CheckBox force = view.findViewById(R.id.clear_force);
        CheckBox files = view.findViewById(R.id.clear_files);
        files.setOnCheckedChangeListener(new CheckBoxSyncListener(force));
        // The listener receives the CheckBox objects themselves, so their states are read when OK
        // is pressed, not when the dialog is built.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.dashboard_clear_title)
                .setIcon(MediaUtils.dialogIcon())
                .setView(view)
                .setPositiveButton(android.R.string.ok, new ClearDashboardDialogListener(force, files, activity))
                .setNegativeButton(android.R.string.cancel, new NoOpDialogListener());
        MediaUtils.showBuilder(activity, builder);
    }
}
