/*
 * Wraps an EmojiEnabledTextHelper and forwards to it only while EmojiCompat is configured.
 * Otherwise filters pass through unchanged and the transformation is left alone. setEnabled still
 * records the flag, so it takes effect once forwarding starts.
 */
package emoji.widget;

import android.text.InputFilter;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;

class EmojiDelegatingTextHelper extends EmojiTextHelperBase {
    private final EmojiEnabledTextHelper enabledHelper;

    EmojiDelegatingTextHelper(TextView textView) {
        this.enabledHelper = new EmojiEnabledTextHelper(textView);
    }

    /**
     * Checked on every call rather than once, so configuring EmojiCompat after construction
     * changes behaviour from then on.
     */
    private boolean isEmojiUnavailable() {
        return !EmojiCompat.isConfigured();
    }

    @Override
    InputFilter[] getFilters(InputFilter[] filters) {
        if (isEmojiUnavailable()) {
            return filters;
        } else {
            return this.enabledHelper.getFilters(filters);
        }
    }

    @Override
    void updateTransformation(boolean isDelayable) {
        if (isEmojiUnavailable()) {
            return;
        }
        this.enabledHelper.updateTransformation(isDelayable);
    }

    @Override
    void setEnabled(boolean enabled) {
        if (isEmojiUnavailable()) {
            // Stores the flag without touching the TextView's filters or transformation, which are
            // applied only through the configured path.
            enabledHelper.setEnabledInternal(enabled);
        } else {
            enabledHelper.setEnabled(enabled);
        }
    }
    
}
