/*
 * Opens a given file through the shared AppState when the view it is attached to is clicked,
 * always passing true as openFile's second argument.
 */
package app.dashboard;

import android.view.View;

import java.io.File;

class OpenFileClickListener implements View.OnClickListener
{
    final AppState appState;
    final File file;

    OpenFileClickListener(AppState appState, File file)
    {
        this.appState = appState;
        this.file = file;
    }

    @Override
    public void onClick(View view)
    {
        appState.openFile(file, true);
    }
}
