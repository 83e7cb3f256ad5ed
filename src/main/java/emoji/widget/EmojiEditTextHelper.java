package emoji.widget;

import android.text.method.KeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

/** A helper for making EditText use Emoji. */
public final class EmojiEditTextHelper {
    private final EmojiEditTextDelegateBase delegate;
    private int minEmojiCount = 0;
    private int maxEmojiCount = Integer.MAX_VALUE;

    /**
     * Builds the delegate that both wrap methods below forward to; bootstrapBundledEmoji is passed
     * to it unchanged.
     */
    public EmojiEditTextHelper(EditText editText, boolean bootstrapBundledEmoji) {
        androidx.core.util.Preconditions.checkNotNull(editText, "editText cannot be null");
        this.delegate = new EmojiEditTextDelegate(editText, bootstrapBundledEmoji);
    }

    /**
     * Wraps the given {@link android.text.method.KeyListener} through the delegate.
     */
    public KeyListener wrapKeyListener(KeyListener keyListener) {
        // The delegate decides how to wrap the listener; this helper adds no check of its own.
        return delegate.getKeyListener(keyListener);
    }

    /** Wraps the InputConnection through the delegate; returns null when the given
     * connection is null.
     * */
    public InputConnection onCreateInputConnection(
            InputConnection inputConnection,
            EditorInfo editorInfo) {
        return (inputConnection == null) ? null : delegate.onCreateInputConnection(inputConnection, editorInfo);
    }

    public void setEnabled(boolean enabled) {
        // Forwards the flag only; the helper itself keeps no enabled state.
        delegate.setEnabled(enabled);
    }
    
}
