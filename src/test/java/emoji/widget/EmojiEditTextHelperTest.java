/*
 * Checks EmojiEditTextHelper on one EditText, moving the process-wide EmojiCompat between not
 * configured, loading and loaded through TestEmoji before each step. Each test builds a fresh
 * helper on the field et. The key listener and input connection tests call deletion directly. The
 * text watcher tests first call attach() so the view sits in a window and work posted to the main
 * looper can run. Because EmojiCompat is global, every test calls TestEmoji.configure first and
 * never relies on state left by another test.
 */
package emoji.widget;

import static emoji.widget.TestEmoji.EMOJI;
import static emoji.widget.TestEmoji.assertEmojiSpans;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.Editable;
import android.text.method.*;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.*;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmojiEditTextHelperTest {
    private final EditText et = new EditText(RuntimeEnvironment.getApplication());

    /**
     * Sets et as the content of a fully set-up activity, so the view is attached to a window
     * before the watcher tests change its text.
     */
    private void attach() {
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(et);
    }

    @Test
    public void wrappedKeyListenerDeletesWholeEmoji() {
        TestEmoji.configure(true);
        EmojiEditTextHelper helper = new EmojiEditTextHelper(et, false);
        // a listener that leaves every key alone: only EmojiCompat can delete
        KeyListener wrapped = helper.wrapKeyListener(new TextKeyListener(TextKeyListener.Capitalize.NONE, false) {
            public boolean onKeyDown(View view, Editable content, int keyCode, KeyEvent event) {
                return false;
            }
        });
        KeyListener digits = DigitsKeyListener.getInstance("01");
        // A DigitsKeyListener, a listener this helper already wrapped, and null all come back as
        // the same object, so wrapping twice does not wrap again.
        assertSame(digits, helper.wrapKeyListener(digits));
        assertSame(wrapped, helper.wrapKeyListener(wrapped));
        assertNull(helper.wrapKeyListener(null));
        // EMOJI is two U+1F600 code points, four chars in all, and the cursor goes after them, so
        // one DEL must remove all four and leave only "a".
        et.setText("a" + EMOJI);
        et.setSelection(et.length());
        assertTrue(wrapped.onKeyDown(et, et.getText(), KeyEvent.KEYCODE_DEL,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)));
        assertEquals("a", et.getText().toString());
    }

    @Test
    public void inputConnectionMarksEditorInfoAndDeletesWholeEmoji() {
        TestEmoji.configure(null);
        EmojiEditTextHelper helper = new EmojiEditTextHelper(et, false);
        EditorInfo info = new EditorInfo();
        // While EmojiCompat is not configured, a null connection gives null and a real one leaves
        // the EditorInfo extras null.
        assertNull(helper.onCreateInputConnection(null, info));
        helper.onCreateInputConnection(new BaseInputConnection(et, true), info);
        assertNull(info.extras);
        TestEmoji.configure(true);
        // The cursor is placed right after the emoji at EMOJI.length(), which is 4, so deleting
        // one char before it removes the whole four-char sequence and leaves "b".
        et.setText(EMOJI + "b");
        et.setSelection(EMOJI.length());
        InputConnection ic = helper.onCreateInputConnection(new BaseInputConnection(et, true), info);
        assertTrue(info.extras.containsKey(EmojiCompat.EDITOR_INFO_METAVERSION_KEY));
        assertTrue(ic.deleteSurroundingText(1, 0));
        assertEquals("b", et.getText().toString());
    }

    @Test
    public void watcherSkipsWhileNotConfiguredOrDisabledAndReprocessesOnEnable() {
        attach();
        TestEmoji.configure(null);
        EmojiEditTextHelper helper = new EmojiEditTextHelper(et, false);
        // Re-enabling while EmojiCompat is not configured adds no spans to text that is already
        // there.
        et.setText(EMOJI);
        helper.setEnabled(false);
        helper.setEnabled(true);
        assertEmojiSpans(0, et.getText());
        TestEmoji.configure(true);
        helper.setEnabled(false);
        // Text appended while disabled stays unspanned, and enabling again processes the whole
        // text: EMOJI plus EMOJI gives 2 spans.
        et.append(EMOJI);
        assertEmojiSpans(0, et.getText());
        helper.setEnabled(true);
        assertEmojiSpans(2, et.getText());
    }

    @Test
    public void textTypedWhileLoadingIsProcessedOnceLoaded() {
        attach();
        TestEmoji.configure(false);
        new EmojiEditTextHelper(et, true);
        // While loading, the new text gets no span; finishLoad hands metadata to the waiting
        // callback, and idling the main looper runs what the load posted there, leaving 1 span.
        et.setText(EMOJI);
        assertEmojiSpans(0, et.getText());
        TestEmoji.finishLoad();
        shadowOf(Looper.getMainLooper()).idle();
        assertEmojiSpans(1, et.getText());
    }
}
