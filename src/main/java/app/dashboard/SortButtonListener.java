/*
 * Applies the sort chosen by a button click. The clicked view's id is the sort type, which is
 * saved to settings and applied. Then this listener's button is dimmed and disabled, while every
 * other id in owner.sortButtonIds is re-enabled at full opacity, so only the active sort stays
 * unavailable.
 */
package app.dashboard;

import android.view.View;
import android.widget.Button;

import caldalio.youtube.downloader.YTD;

class SortButtonListener implements View.OnClickListener {

    final AppState owner;
    final Button button;
    final View view;

    SortButtonListener(AppState owner, Button button, View view) {
        this.owner = owner;
        this.button = button;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        owner.sortType = v.getId();
        YTD.settings.edit().putInt("DASHBOARD_SORT_TYPE", owner.sortType).apply();
        owner.applySort(owner.sortType, false);
        button.setEnabled(false);
        button.setAlpha(.25f);

        for(int id : owner.sortButtonIds) {
            if(id != owner.sortType) {
                Button other = (Button) view.findViewById(id);
                other.setEnabled(true);
                other.setAlpha(1.0f);
            }
        }
    }
}
