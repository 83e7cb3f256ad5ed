/*
 * Wires EmojiCompat into one EditText: construction attaches an EmojiTextWatcher for text changes,
 * the two wrap methods run whenever the widget hands out its key listener or builds an input
 * connection, and setEnabled switches only the watcher.
 */
package emoji.widget;

import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

/**
 * Adds an EmojiTextWatcher to the EditText and wraps its key listener and input connection.
 */
final class EmojiEditTextDelegate extends EmojiEditTextDelegateBase {
    private final EditText editText;
    private final EmojiTextWatcher textWatcher;

    /**
     * bootstrapBundledEmoji true: EmojiCompat is expected to be configured, the watcher does not
     * check it.
     */
    EmojiEditTextDelegate(EditText editText, boolean bootstrapBundledEmoji) {
        this.editText = editText;
        this.textWatcher = new EmojiTextWatcher(editText, bootstrapBundledEmoji);
        // Each construction attaches another watcher, so one delegate belongs to one EditText.
        editText.addTextChangedListener(textWatcher);
    }

    @Override
    KeyListener getKeyListener(KeyListener keyListener) {
        // null stays null (the framework reads it to decide on the soft keyboard), a number
        // listener stays as is (its input type is read), an emoji listener is not wrapped twice.
        if (keyListener == null || keyListener instanceof NumberKeyListener
                || keyListener instanceof EmojiKeyListener) {
            return keyListener;
        }
        return new EmojiKeyListener(keyListener);
    }

    @Override
    InputConnection onCreateInputConnection(InputConnection inputConnection, EditorInfo editorInfo) {
        // The widget can ask again for a connection; an existing wrapper is returned as is, so
        // wrappers are not stacked.
        if (inputConnection instanceof EmojiInputConnection) {
            return inputConnection;
        }
        return new EmojiInputConnection(editText, inputConnection, editorInfo);
    }

    @Override
    void setEnabled(boolean enabled) {
        // The key listener and connection wrappers stay in place; only the watcher's processing is
        // switched.
        textWatcher.setEnabled(enabled);
    }
}
