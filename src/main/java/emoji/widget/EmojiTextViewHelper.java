package emoji.widget;

import android.text.InputFilter;
import android.widget.TextView;

/**
 * Public entry point that picks between the always-on helper and the one that follows EmojiCompat
 * configuration.
 */
public final class EmojiTextViewHelper {
    private final EmojiTextHelperBase helper;

    /**
     * Constructs a helper instance for managing a textView
     *
     * @param textView          the TextView instance
     * @param allowReplacements set to <code>true</code> to always use the enabled helper,
     *                          otherwise <code>false</code> to act only while EmojiCompat is
     *                          configured
     */
    public EmojiTextViewHelper(TextView textView, boolean allowReplacements) {
        androidx.core.util.Preconditions.checkNotNull(textView, "textView cannot be null");

        // false: act only while EmojiCompat is configured; true: always add the filter and
        // transformation.
        if (!allowReplacements) {
            this.helper = new EmojiDelegatingTextHelper(textView);
        } else {
            this.helper = new EmojiEnabledTextHelper(textView);
        }
    }

    /**
     * Apply Emoji filters to a TextView's InputFilters.
     *
     * @param filters existing filters of the TextView
     * @return InputFilter array with EmojiInputFilter
     */
    public InputFilter[] getFilters(InputFilter[] filters) {
        // May return the very array passed in when nothing changes, so callers must set the
        // returned array rather than assume a copy.
        return helper.getFilters(filters);

    }

    /**
     * Updates a TextView's transformation method if needed.
     *
     * @param isDelayable the transformation method is updated only when set
     */
    public void updateTransformation(final boolean isDelayable) {
        helper.updateTransformation(isDelayable);

    }

    /**
     * Helps in making a TextView enabled/disabled for emojis on demand.
     *
     * @param isEnabled sets enable mode in the helper
     */
    public void setEnabled(final boolean isEnabled) {
        helper.setEnabled(isEnabled);

    }

}
