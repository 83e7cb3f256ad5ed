/*
 * Handles the positive button of the storage rationale dialog by asking for WRITE_EXTERNAL_STORAGE
 * with request code 95, the same code StoragePermission uses when it asks directly.
 */
package app.storage;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;

class StoragePermissionClickListener implements DialogInterface.OnClickListener {
    final Activity activity;

    StoragePermissionClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        androidx.core.app.ActivityCompat.requestPermissions(
                this.activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                95);
    }
}
