/*
 * Bridges the end of an EmojiCompat load back to one EditText: EmojiTextWatcher registers an
 * instance while loading, and onInitialized hands the view and the current load state to its
 * static reprocessEditText.
 */
package emoji.widget;

import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

import java.lang.ref.WeakReference;

/**
 * Registered by EmojiTextWatcher while EmojiCompat loads: processes the whole text of the
 * EditText once loading has succeeded. Holds the view weakly so a pending load does not keep it.
 */
final class EditTextInitCallback extends EmojiCompat.InitCallback {
    private final WeakReference<EditText> editTextRef;

    EditTextInitCallback(EditText editText) {
        this.editTextRef = new WeakReference<>(editText);
    }

    @Override
    public void onInitialized() {
        EditText editText = editTextRef.get();
        // EmojiCompat calls back on the main thread.
        if (editText != null) {
            // The load state is read at callback time rather than saved when the callback was
            // registered.
            EmojiTextWatcher.reprocessEditText(editText, EmojiCompat.get().getLoadState());
        }
    }
}
