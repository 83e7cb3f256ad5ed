package emoji.widget;

import android.text.Editable;
import android.view.KeyEvent;

import androidx.emoji2.text.EmojiCompat;

/**
 * Instance wrapper over the static EmojiCompat key call, so EmojiKeyListener can take another
 * helper.
 */
public class EmojiKeyHelper {
    /**
     * Delegates KeyDown events to EmojiCompat.
     *
     * @param editable Editable instance the key event applies to
     * @param keyCode  keyCode from the KeyListener#onKeyDown event
     * @param event    KeyEvent from the KeyListener#onKeyDown event
     */
    public boolean handleKeyDown(Editable editable, int keyCode, KeyEvent event) {
        return EmojiCompat.handleOnKeyDown(editable, keyCode, event);
    }

}
