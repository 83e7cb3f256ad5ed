package app.dashboard;

import android.content.DialogInterface;

class CancelListener5 implements DialogInterface.OnClickListener
{
    final AppState appState;

    CancelListener5(AppState appState)
    {
        this.appState = appState;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    }
}
