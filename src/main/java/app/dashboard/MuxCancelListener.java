/*
 * Dialog button listener holding the AppState it was built with; clicks do nothing.
 */
package app.dashboard;

import android.content.DialogInterface;

class MuxCancelListener implements DialogInterface.OnClickListener
{
    final AppState appState;

    MuxCancelListener(AppState appState)
    {
        this.appState = appState;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    }
}
