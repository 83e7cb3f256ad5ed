package emoji.widget;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

/**
 * Listens for changes in the text of an EditText and processes emojis in it.
 */
final class EmojiTextWatcher implements TextWatcher {
    private final EditText editText;

    // set from the constructor and shouldn't be modified again
    private final boolean defaultEnabled;

    private boolean enabled;
    private EmojiCompat.InitCallback initCallback;

    /**
     * Max count of emojis passed to EmojiCompat when processing.
     */
    private int maxEmojiCount = Integer.MAX_VALUE;
    /**
     * Passed to EmojiCompat together with the max count.
     */
    private int minEmojiCount = 0;

    EmojiTextWatcher(EditText editText, boolean useDefaultConfig) {
        this.editText = editText;
        this.defaultEnabled = useDefaultConfig;
        this.enabled = true; // when enabled, processes the changes
    }

    /**
     * Created lazily and kept, so every registration and removal uses the same callback instance.
     */
    private EmojiCompat.InitCallback getInitCallback() {
        if (initCallback == null) {
            initCallback = new EditTextInitCallback(editText);
        }
        return initCallback;
    }

    /**
     * Processes the editText again with EmojiCompat, keeping the selection.
     *
     * @param editText             TextView to be processed
     * @param emojiCompatLoadState state from EmojiCompat.get().getLoadState()
     */
    static void reprocessEditText(final EditText editText, final int emojiCompatLoadState) {
        // reprocess only once loaded
        if (emojiCompatLoadState == EmojiCompat.LOAD_STATE_SUCCEEDED
                && editText != null && editText.isAttachedToWindow()) {
            // The whole text is processed, not one range, because edits made while disabled were
            // skipped by onTextChanged.
            final Editable processed = editText.getEditableText();
            final int selectionStart = Selection.getSelectionStart(processed);
            final int selectionEnd = Selection.getSelectionEnd(processed);

            EmojiCompat.get().process(processed);
            // reset selection back to pre-processing.
            EmojiInputFilter.updateSelection(processed, selectionStart, selectionEnd);
        }
    }

    /**
     * Skips processing when disabled through {@link #setEnabled(boolean)}, or when the
     * default config is not used and EmojiCompat is not configured.
     */
    private boolean shouldSkip() {
        // && binds tighter: skip when disabled, or when not using the default config and
        // EmojiCompat is not configured. With the default config, configuration is never checked
        // here.
        return !this.enabled || !this.defaultEnabled && !EmojiCompat.isConfigured();
    }

    /**
     * Left empty; all processing happens in onTextChanged.
     */
    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Responsible for enabling/disabling emoji processing.
     *
     * @param enabled set to <code>true</code> for enabling the processing and <code>false</code>
     *                to disable.
     */
    public void setEnabled(boolean enabled) {
        // A repeated call with the same value does nothing, so no extra reprocess runs.
        if (this.enabled != enabled) {
            // remove the init callback if one was created
            if (initCallback != null) {
                // initCallback is kept after removal, so a later registration reuses the same
                // instance.
                EmojiCompat.get().unregisterInitCallback(this.initCallback);
            }

            this.enabled = enabled;

            // Only turning on reprocesses, and only when processing is not skipped (EmojiCompat not
            // configured without the default config); turning off leaves spans already in the text.
            if (this.enabled && !shouldSkip()) {
                reprocessEditText(editText, EmojiCompat.get().getLoadState());
            }
        }
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before,
                              final int count) {
        // before > count skips edits that remove more than they add, such as a backspace (before
        // 1, count 0). Non-Spannable text cannot hold spans.
        if (editText.isInEditMode() || shouldSkip() || before > count || !(s instanceof Spannable)) {
            return;
        }

        // End of the inserted range: start 4 and count 3 give the range [4, 7).
        final int added = start + count;
        final int emojiState = EmojiCompat.get().getLoadState();
        // Any other state leaves this edit unprocessed.
        switch (emojiState) {
            case EmojiCompat.LOAD_STATE_SUCCEEDED:
                EmojiCompat.get().process((Spannable) s, start, added,
                        maxEmojiCount, minEmojiCount);
                break;
            case EmojiCompat.LOAD_STATE_LOADING:
                // intentional fall through
            case EmojiCompat.LOAD_STATE_DEFAULT:
                // register the init callback
                EmojiCompat.get().registerInitCallback(getInitCallback());
                break;
        }
    }
}
