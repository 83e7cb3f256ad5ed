package emoji.widget;

import android.text.Editable;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.TextView;

/**
 * An {@link InputConnection} that adds {@link android.text.Editable} checks.
 */
final class EmojiInputConnection extends InputConnectionWrapper {
    private final TextView textView;
    private final EmojiInputHelper helper;

    EmojiInputConnection(TextView textView, InputConnection inputConnection, EditorInfo editorInfo) {
        this(textView, inputConnection, editorInfo, new EmojiInputHelper());
    }

    /**
     * Uses the given helper and lets it update the EditorInfo.
     */
    EmojiInputConnection(TextView textView, InputConnection inputConnection, EditorInfo editorInfo, final EmojiInputHelper helper) {
        // false makes the target fixed, so setTarget cannot later swap the wrapped connection.
        super(inputConnection, false);
        this.textView = textView;
        this.helper = helper;
        // The EditorInfo is updated while the connection is created, before the input method reads
        // it.
        helper.updateEditorInfo(editorInfo);
    }

    /**
     * Lets the helper handle the deletion first; otherwise the wrapped connection does it.
     */
    @Override
    public boolean deleteSurroundingText(final int beforeLength, final int afterLength) {
        // Passes this wrapper, not the wrapped connection. A true result from the helper
        // short-circuits, so the wrapped connection runs only when the helper returns false.
        return helper.handleDeleteSurroundingText(this, getEditable(), beforeLength, afterLength, false)
                || super.deleteSurroundingText(beforeLength, afterLength);
    }

    /**
     * Lets the helper handle the deletion in code points first; otherwise the wrapped
     * connection does it.
     */
    @Override
    public boolean deleteSurroundingTextInCodePoints(final int beforeLength,
                                                     final int afterLength) {
        // Same order as above, with inCodePoints true so the lengths count code points rather than
        // UTF-16 chars.
        return helper.handleDeleteSurroundingText(this, getEditable(), beforeLength, afterLength, true)
                || super
                .deleteSurroundingTextInCodePoints(beforeLength, afterLength);
    }

    private Editable getEditable() {
        // Read on every call rather than cached, since the view's Editable can be replaced, for
        // example by setText.
        return textView.getEditableText();
    }
}
