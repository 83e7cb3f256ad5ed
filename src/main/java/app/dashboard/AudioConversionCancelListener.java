/*
 * Dialog button listener that keeps the AppState it was built with; its click handler never reads
 * it.
 */
package app.dashboard;

import android.content.DialogInterface;

class AudioConversionCancelListener implements DialogInterface.OnClickListener
{
    final AppState appState;

    AudioConversionCancelListener(AppState appState)
    {
        this.appState = appState;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    }
}
