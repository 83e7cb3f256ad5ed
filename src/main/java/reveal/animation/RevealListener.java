package reveal.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Forwards the animator's start and end callbacks to the reveal view it was built for.
 */
class RevealListener extends AnimatorListenerAdapter {
    final RevealView view;

    RevealListener(RevealView view) {
        this.view = view;
    }


    @Override
    public void onAnimationEnd(Animator animation) {
        view.onRevealEnd();
    }


    @Override
    public void onAnimationStart(Animator animation) {
        view.onRevealStart();
    }
}
