/*
 * Copies a compound button's checked state onto the CheckBox given at construction, so each toggle
 * of the source leaves the target with the same checked value.
 */
package app.dashboard;

import android.widget.CheckBox;
import android.widget.CompoundButton;

class CheckBoxSyncListener implements CompoundButton.OnCheckedChangeListener {
    final CheckBox checkBox;

    CheckBoxSyncListener(CheckBox checkBox) {
        this.checkBox = checkBox;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);

        }
    }
}
