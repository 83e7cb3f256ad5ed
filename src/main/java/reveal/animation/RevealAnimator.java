package reveal.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewAnimationUtils;

public final class RevealAnimator {

    public static Animator createRevealAnimator(RevealView view, float centerX, float centerY, float revealRadius) {

        // Only the end value is given, so the animator reads the start value from the view's
        // current reveal info when it starts.
        ObjectAnimator revealAnimator = ObjectAnimator.ofObject(view, RevealProperty.CIRCULAR_REVEAL,
                RevealInfoEvaluator.INSTANCE, new RevealInfo(centerX, centerY, revealRadius));

        // The current reveal info supplies the platform reveal's starting radius, so it must be
        // set before this call.
        final RevealInfo revealInfo = view.getRevealInfo();
        if (revealInfo == null) {
            throw new IllegalStateException("Caller must set a non-null RevealInfo before calling this.");
        }
        float originalRadius = revealInfo.radius;

        // The center is truncated to whole pixels here, so 10.9 becomes 10.
        Animator androidReveal = ViewAnimationUtils.createCircularReveal((View)view, (int)centerX, (int)centerY, originalRadius, revealRadius);
        AnimatorSet animSet = new AnimatorSet();
        // Both run together, so the stored reveal info and the platform clip change in step.
        animSet.playTogether(revealAnimator, androidReveal);

        return animSet;
    }


    public static Animator.AnimatorListener createRevealListener(RevealView view) {
        return new RevealListener(view);
    }
}
