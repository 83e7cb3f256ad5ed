package emoji.widget;

import static emoji.widget.TestEmoji.EMOJI;
import static emoji.widget.TestEmoji.assertEmojiSpans;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmojiTextViewHelperTest {
    private final TextView tv = new TextView(RuntimeEnvironment.getApplication());

    @Test
    public void withoutReplacementsActsOnlyWhileConfigured() {
        TestEmoji.configure(null);
        EmojiTextViewHelper helper = new EmojiTextViewHelper(tv, false);
        InputFilter[] filters = {new InputFilter.AllCaps()};
        assertSame(filters, helper.getFilters(filters));
        helper.setEnabled(false);
        helper.updateTransformation(true);
        assertNull(tv.getTransformationMethod());

        TestEmoji.configure(true);
        // the flag set while not configured holds
        assertSame(filters, helper.getFilters(filters));
        helper.setEnabled(true);
        assertTrue(tv.getFilters()[0] instanceof EmojiInputFilter);
        tv.setText("a" + EMOJI);
        assertEmojiSpans(1, tv.getText());
        assertEmojiSpans(1, tv.getTransformationMethod().getTransformation(EMOJI, tv));
    }

    @Test
    public void withReplacementsAddsFilterOnceKeepsPasswordAndDisables() {
        TestEmoji.configure(true);
        EmojiTextViewHelper helper = new EmojiTextViewHelper(tv, true);
        InputFilter[] once = helper.getFilters(new InputFilter[0]);
        assertSame(once, helper.getFilters(once));
        tv.setFilters(once);
        tv.setTransformationMethod(PasswordTransformationMethod.getInstance());
        helper.updateTransformation(true);
        assertSame(PasswordTransformationMethod.getInstance(), tv.getTransformationMethod());

        helper.setEnabled(false);
        assertEquals(0, tv.getFilters().length);
    }

    @Test
    public void textSetWhileLoadingIsProcessedOnceLoaded() {
        TestEmoji.configure(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(tv);
        EmojiTextViewHelper helper = new EmojiTextViewHelper(tv, true);
        tv.setFilters(helper.getFilters(tv.getFilters()));
        tv.setText(EMOJI);
        assertEmojiSpans(0, tv.getText());

        TestEmoji.finishLoad();
        shadowOf(Looper.getMainLooper()).idle();
        assertEmojiSpans(1, tv.getText());
    }
}
