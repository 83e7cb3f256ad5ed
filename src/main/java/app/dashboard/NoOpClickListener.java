package app.dashboard;

import android.content.DialogInterface;

/**
 * Dialog click handler that does nothing. owner is stored but never read.
 */
class NoOpClickListener implements DialogInterface.OnClickListener {

    final AppState owner;

    NoOpClickListener(AppState owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
