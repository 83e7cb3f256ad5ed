package reveal.animation;

import android.graphics.drawable.Drawable;

/**
 * Implementations must also be Views, since RevealAnimator casts to View.
 */
public interface RevealView {

    void setRevealInfo(RevealInfo info);

    RevealInfo getRevealInfo();

    void setCircularRevealScrimColor(int scrimColor);

    int getCircularRevealScrimColor();

    void setCircularRevealOverlayDrawable(Drawable overlayDrawable);

    void onRevealStart();

    void onRevealEnd();
}
