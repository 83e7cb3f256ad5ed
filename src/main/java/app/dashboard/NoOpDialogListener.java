/*
 * Stateless dialog button handler whose click does nothing.
 */
package app.dashboard;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
