package settings.preferences;

import android.content.DialogInterface;

class TutorialChoiceListener implements DialogInterface.OnClickListener {

    final TutorialsClickListener holder;

    TutorialChoiceListener(TutorialsClickListener listener) {
        holder = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // List positions map to tutorials in this order, so a reordered entries array must be
        // matched here. Other positions do nothing.
        switch (which) {
            case 0:
                holder.fragment.showSearchTutorial();
                break;
            case 1:
                holder.fragment.showShareTutorial();
                break;
            case 2:
                holder.fragment.showDashboardTutorial();
                break;
            case 3:
                holder.fragment.showSshTutorial();
        }
    }
}
