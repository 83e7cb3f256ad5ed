package app.storage;

import android.widget.ProgressBar;

class ProgressResetRunnable implements Runnable {
    final ProgressBar progressBar;

    ProgressResetRunnable(ProgressBar bar) {
        this.progressBar = bar;
    }

    @Override
    public void run() {
        this.progressBar.setProgress(0);
        // 8 is View.GONE, so the bar is hidden and gives up its layout space.
        this.progressBar.setVisibility(8);
    }
}
