/*
 * Hooks EmojiCompat into a TextView's input filters: filter turns the inserted range into
 * processed text once loading has succeeded, and otherwise registers one lazily made callback
 * whose reprocessText later processes the whole text, restoring the selection through
 * updateSelection.
 */
package emoji.widget;

import android.text.InputFilter;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;

import java.util.Arrays;

/**
 * Processes the text put into one TextView with EmojiCompat. While EmojiCompat is still loading it
 * lets the text through and processes the view's whole text once loading succeeds.
 */
final class EmojiInputFilter implements InputFilter {
    private final TextView textView;
    /**
     * Null until the first filter call made while loading; kept afterwards so every registration
     * hands over the same object.
     */
    private EmojiCompat.InitCallback initCallback;

    EmojiInputFilter(TextView textView) {
        this.textView = textView;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                               int dstart, int dend) {
        // Layout previews and a null source pass through untouched.
        if (textView.isInEditMode() || source == null) {
            return source;
        }
        switch (EmojiCompat.get().getLoadState()) {
            case EmojiCompat.LOAD_STATE_SUCCEEDED:
                // setText hands the view's own text in against an empty dest: it was processed
                // when it went in.
                if (dest.length() == 0 && source == textView.getText()) {
                    return source;
                }
                // The returned text replaces source[start, end); a partial range is copied out
                // first, e.g. start 2 and end 5 of a 7-char source give the 3 chars at 2..4.
                CharSequence text = start == 0 && end == source.length()
                        ? source : source.subSequence(start, end);
                return EmojiCompat.get().process(text, 0, text.length());
            case EmojiCompat.LOAD_STATE_LOADING:
            case EmojiCompat.LOAD_STATE_DEFAULT:
                // The text is left unprocessed for now; the callback catches up on the whole text
                // after the load.
                EmojiCompat.get().registerInitCallback(getInitCallback());
                return source;
            default:
                // failed: the text stays as typed
                return source;
        }
    }

    /**
     * Created once, so repeated registrations add one callback only.
     */
    private EmojiCompat.InitCallback getInitCallback() {
        if (initCallback == null) {
            initCallback = new EmojiCompat.InitCallback() {
                @Override
                public void onInitialized() {
                    reprocessText();
                }
            };
        }
        return initCallback;
    }

    /**
     * Runs on the main thread once EmojiCompat has loaded; skipped when the filter was taken off
     * the view in the meantime (emoji disabled) or the view is not shown.
     */
    private void reprocessText() {
        if (!textView.isAttachedToWindow()
                || !Arrays.asList(textView.getFilters()).contains(this)) {
            return;
        }
        CharSequence original = textView.getText();
        CharSequence result = EmojiCompat.get().process(original);
        // The same instance back means nothing changed, so setText and the selection reset it
        // brings are avoided.
        if (result == original) {
            return;
        }
        // Read before setText, so the indices come from the processed text as it stands.
        int selectionStart = Selection.getSelectionStart(result);
        int selectionEnd = Selection.getSelectionEnd(result);
        textView.setText(result);
        if (result instanceof Spannable) {
            updateSelection((Spannable) result, selectionStart, selectionEnd);
        }
    }

    /**
     * Sets the selection back after processing: both ends when both are known, else the one
     * known as the cursor; nothing when neither is.
     */
    static void updateSelection(Spannable spannable, int start, int end) {
        if (start >= 0 && end >= 0) {
            Selection.setSelection(spannable, start, end);
        } else if (start >= 0) {
            Selection.setSelection(spannable, start);
        } else if (end >= 0) {
            Selection.setSelection(spannable, end);
        }
    }
}
