package emoji.widget;

import android.text.Editable;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.emoji2.text.EmojiCompat;

/**
 * Instance wrapper over static EmojiCompat calls, so EmojiInputConnection can be given another
 * helper through its constructor.
 */
public class EmojiInputHelper {
    /**
     * Call the util call to manage the internals.
     */
    public boolean handleDeleteSurroundingText(InputConnection inputConnection, Editable editable, int before, int after, boolean inCodePoints) {
        return EmojiCompat.handleDeleteSurroundingText(inputConnection, editable, before, after, inCodePoints);
    }

    /**
     * Lets EmojiCompat update the passed EditorInfo.
     *
     * @param outAttrs EditorInfo instance
     */
    public void updateEditorInfo(EditorInfo outAttrs) {
        // only when EmojiCompat is configured
        if (EmojiCompat.isConfigured()) {
            // EmojiCompat.get() throws when EmojiCompat is not initialized, which is why it is
            // called only after isConfigured().
            EmojiCompat.get().updateEditorInfo(
                    outAttrs);
        }
    }

}
