/*
 * On dialog confirm, saves the typed path to AppState.treePath and launches the document-tree
 * picker with request code 301. If no activity can handle the intent, the error is only logged.
 */
package app.dashboard;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import app.logging.AppLog;

class OpenTreeClickListener implements DialogInterface.OnClickListener {
    final AppState owner;
    final EditText pathInput;

    OpenTreeClickListener(AppState app, EditText editText) {
        this.owner = app;
        this.pathInput = editText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
        // Stored before the launch, so it is kept even when the picker cannot start.
        owner.treePath = pathInput.getText().toString();

        try {
            owner.startActivityForResult(intent, 301);
        } catch (ActivityNotFoundException e) {
            AppLog.error(AppState.LOG_TAG, "Activity Not Found Exception: ", e);
        }
    }
}
