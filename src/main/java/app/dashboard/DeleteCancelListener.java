/*
 * Dialog button listener holding the AppState it was built with; its click handler never reads it.
 */
package app.dashboard;

import android.content.DialogInterface;

class DeleteCancelListener implements DialogInterface.OnClickListener
{
    final AppState appState;

    DeleteCancelListener(AppState appState)
    {
        this.appState = appState;
    }

    /**
     * Does nothing; the dialog button dismisses the dialog on its own.
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    }
}
