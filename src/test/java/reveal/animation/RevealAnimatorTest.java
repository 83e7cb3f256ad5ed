package reveal.animation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.animation.LinearInterpolator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RevealAnimatorTest {

    /** A view as an embedding app writes one: it copies the reveal info it is given. */
    static class CircleView extends View implements RevealView {
        RevealInfo info;
        int scrim;
        final List<String> events = new ArrayList<>();

        CircleView(Context context) {
            super(context);
        }

        public void setRevealInfo(RevealInfo i) {
            info = new RevealInfo(i.centerX, i.centerY, i.radius);
        }

        public RevealInfo getRevealInfo() {
            return info;
        }

        public void setCircularRevealScrimColor(int color) {
            scrim = color;
        }

        public int getCircularRevealScrimColor() {
            return scrim;
        }

        public void setCircularRevealOverlayDrawable(Drawable drawable) {
            setForeground(drawable);
        }

        public void onRevealStart() {
            events.add("start");
        }

        public void onRevealEnd() {
            events.add("end");
        }
    }

    @Test
    public void animatesFromCurrentRevealToTargetAndTellsTheView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CircleView view = new CircleView(activity);
        activity.setContentView(view);
        view.info = new RevealInfo(0, 0, 10);

        Animator animator = RevealAnimator.createRevealAnimator(view, 40, 20, 110);
        animator.addListener(RevealAnimator.createRevealListener(view));
        animator.setDuration(1000);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(60, view.info.radius, 5);
        assertEquals(20, view.info.centerX, 2);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(110, view.info.radius, 0);
        assertEquals(List.of("start", "end"), view.events);
    }

    @Test(expected = IllegalStateException.class)
    public void refusesAViewWithoutRevealInfo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RevealAnimator.createRevealAnimator(new CircleView(activity), 1, 1, 5);
    }
}
