package emoji.widget;

import android.text.Editable;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.View;

/**
 * A {@link KeyListener} that decorates the provided KeyListener.
 */
final class EmojiKeyListener implements KeyListener {
    /**
     * A separate helper is used to delegate the calls.
     */
    private final EmojiKeyHelper keyHelper;

    /**
     * Populated with delegate instance to make the new listener transparent
     */
    private final KeyListener delegate;

    /**
     * Uses a fresh default helper.
     */
    EmojiKeyListener(KeyListener keyListener) {
        this(keyListener, new EmojiKeyHelper());
    }

    /**
     * Wraps the delegate KeyListener using the given helper.
     * @param keyListener delegate
     * @param keyHelper delegate handler
     */
    EmojiKeyListener(KeyListener keyListener, final EmojiKeyHelper keyHelper) {
        // Every method except onKeyDown forwards to this listener, so it must not be null.
        this.delegate = keyListener;
        this.keyHelper = keyHelper;
    }

    /**
     * Not touched.
     *
     * @param view KeyListener.clearMetaKeyState()
     * @param content KeyListener.clearMetaKeyState()
     * @param states KeyListener.clearMetaKeyState()
     */
    @Override
    public void clearMetaKeyState(View view, Editable content,
                                  int states) {
        delegate.clearMetaKeyState(view, content, states);
    }

    /**
     * Not touched.
     *
     * @return delegate inputType
     */
    @Override
    public int getInputType() {
        // Taken from the wrapped listener, so wrapping never changes the input type.
        return delegate.getInputType();
    }

    /**
     * Intercept KeyListener.onKeyDown to let the helper handle it first.
     *
     * @param view View instance from KeyListener.onKeyDown
     * @param content Editable instance from KeyListener.onKeyDown
     * @param keyCode key code from KeyListener.onKeyDown
     * @param event KeyEvent instance from KeyListener.onKeyDown
     */
    @Override
    public boolean onKeyDown(View view, Editable content,
                             int keyCode, KeyEvent event) {
        // Only onKeyDown is intercepted. When the helper consumes the key, the wrapped listener
        // never sees this key down, though onKeyUp still reaches it.
        if (!keyHelper.handleKeyDown(content, keyCode, event)) {
            return delegate.onKeyDown(view, content, keyCode, event);
        } else {
            // A consumed key always reports true, whatever the wrapped listener would have
            // returned.
            return true;
        }
    }

    /**
     * Not touched.
     *
     * @param view param from KeyListener.onKeyOther
     * @param content param from KeyListener.onKeyOther
     * @param event param from KeyListener.onKeyOther
     * @return delegate result
     */
    @Override
    public boolean onKeyOther(View view, Editable content,
                              KeyEvent event) {
        return delegate.onKeyOther(view, content, event);
    }

    /**
     * Not touched.
     *
     * @param view param from KeyListener.onKeyUp
     * @param content param from KeyListener.onKeyUp
     * @param keyCode param from KeyListener.onKeyUp
     * @param event param from KeyListener.onKeyUp
     * @return delegate result
     */
    @Override
    public boolean onKeyUp(View view, Editable content,
                           int keyCode, KeyEvent event) {
        return delegate.onKeyUp(view, content, keyCode, event);
    }

}
