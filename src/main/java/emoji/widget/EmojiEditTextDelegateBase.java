/*
 * Lets EmojiEditTextHelper forward its calls unchanged while the subclass chosen decides how key
 * listeners and input connections are wrapped and how processing is switched.
 */
package emoji.widget;

import android.text.method.KeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * What EmojiEditTextHelper forwards its calls to.
 */
abstract class EmojiEditTextDelegateBase {

    abstract KeyListener getKeyListener(KeyListener keyListener);

    abstract InputConnection onCreateInputConnection(InputConnection inputConnection,
                                                     EditorInfo editorInfo);

    abstract void setEnabled(boolean enabled);
}
