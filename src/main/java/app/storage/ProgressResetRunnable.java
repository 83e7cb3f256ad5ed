/*
 * Clears a progress bar when run: sets its progress back to 0 and hides it with View.GONE, so it
 * takes no layout space.
 */
package app.storage;

import android.view.View;
import android.widget.ProgressBar;

class ProgressResetRunnable implements Runnable {
    final ProgressBar progressBar;

    ProgressResetRunnable(ProgressBar bar) {
        this.progressBar = bar;
    }

    @Override
    public void run() {
        this.progressBar.setProgress(0);
        this.progressBar.setVisibility(View.GONE);
    }
}
