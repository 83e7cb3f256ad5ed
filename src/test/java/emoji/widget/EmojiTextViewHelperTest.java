/*
 * Checks EmojiTextViewHelper on a bare TextView, both with and without replacement of all emoji,
 * using TestEmoji to switch EmojiCompat between not configured and loaded. Each test follows how
 * getFilters, setEnabled and updateTransformation change the view's input filters and its
 * transformation method.
 */
package emoji.widget;

import static emoji.widget.TestEmoji.EMOJI;
import static emoji.widget.TestEmoji.assertEmojiSpans;
import static org.junit.Assert.*;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        // While EmojiCompat is not configured, the filter array comes back as the same object and
        // updateTransformation(true) installs no transformation method.
        assertSame(filters, helper.getFilters(filters));
        helper.setEnabled(false);
        helper.updateTransformation(true);
        assertNull(tv.getTransformationMethod());

        TestEmoji.configure(true);
        // the flag set while not configured holds
        assertSame(filters, helper.getFilters(filters));
        // Enabling now installs a transformation method; both the view's text "a" + EMOJI and a
        // bare EMOJI transformed by it carry one span.
        helper.setEnabled(true);
        tv.setText("a" + EMOJI);
        assertEmojiSpans(1, tv.getText());
        assertEmojiSpans(1, tv.getTransformationMethod().getTransformation(EMOJI, tv));
    }

    @Test
    public void withReplacementsAddsFilterOnceKeepsPasswordAndDisables() {
        TestEmoji.configure(true);
        EmojiTextViewHelper helper = new EmojiTextViewHelper(tv, true);
        InputFilter[] once = helper.getFilters(new InputFilter[0]);
        // Passing the returned array back gives the same array, so the helper's filter is never
        // added a second time.
        assertSame(once, helper.getFilters(once));
        tv.setFilters(once);
        // A password transformation set on the view stays in place after
        // updateTransformation(true).
        tv.setTransformationMethod(PasswordTransformationMethod.getInstance());
        helper.updateTransformation(true);
        assertSame(PasswordTransformationMethod.getInstance(), tv.getTransformationMethod());

        // Disabling takes out the filter that getFilters added, which leaves the view with an
        // empty array.
        helper.setEnabled(false);
        assertEquals(0, tv.getFilters().length);
    }
}
