package app.dashboard;

import android.content.DialogInterface;

class CancelListener6 implements DialogInterface.OnClickListener
{
    final AppState appState;

    CancelListener6(AppState appState)
    {
        this.appState = appState;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    }
}
