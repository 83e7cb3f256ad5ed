/*
 * Checks RevealAnimator's two factory methods against a RevealView whose setter stores a copy of
 * every RevealInfo it receives. An animator built from the view's current reveal and started with
 * the listener from createRevealListener should call onRevealStart at once. Once the main looper
 * is idled, it should have stepped the copy to the target and called onRevealEnd. A view that has
 * no reveal info must be refused with IllegalStateException.
 */
package reveal.animation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RevealAnimatorTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view as an embedding app writes one: it keeps a copy of the reveal info it is given. */
    class CircleView extends View implements RevealView {
        /**
         * Latest copy handed to the view; getRevealInfo returns it, so the animator reads back the
         * last value it set.
         */
        RevealInfo info;
        /**
         * First copy ever set; it stays fixed afterwards, so the test can see where the animation
         * began.
         */
        RevealInfo first;
        /**
         * Callbacks appended in order, so the string shows both that each callback ran and its
         * order.
         */
        String events = "";

        CircleView() { super(activity); }
        public void setRevealInfo(RevealInfo i) {
            // A new object on every call, so first keeps its own values whatever later calls set.
            info = new RevealInfo(i.centerX, i.centerY, i.radius);
            if (first == null) first = info;
        }
        public RevealInfo getRevealInfo() { return info; }
        public void setCircularRevealScrimColor(int color) { setBackgroundColor(color); }
        public int getCircularRevealScrimColor() { return 0; }
        public void setCircularRevealOverlayDrawable(Drawable drawable) { setForeground(drawable); }
        public void onRevealStart() { events += "start "; }
        public void onRevealEnd() { events += "end"; }
    }

    @Test
    public void animatesFromCurrentRevealToTargetAndTellsTheView() {
        CircleView view = new CircleView();
        activity.setContentView(view);
        // The reveal starts at (0, 0) with radius 10 and targets centre (40, 20) with radius 110;
        // after idling, first shows radius 10 and info shows radius 110 with x 40.
        view.info = new RevealInfo(0, 0, 10);
        Animator animator = RevealAnimator.createRevealAnimator(view, 40, 20, 110);
        animator.addListener(RevealAnimator.createRevealListener(view));
        animator.start();
        // onRevealStart has run synchronously inside start(), while onRevealEnd still waits for
        // the looper.
        assertEquals("start ", view.events);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, view.first.radius, 0);
        assertEquals(110, view.info.radius, 0);
        assertEquals(40, view.info.centerX, 0);
        assertEquals("start end", view.events);
    }

    @Test(expected = IllegalStateException.class)
    public void refusesAViewWithoutRevealInfo() {
        RevealAnimator.createRevealAnimator(new CircleView(), 1, 1, 5);
    }
}
