package emoji.widget;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import androidx.emoji2.text.EmojiCompat;

/**
 * A {@link TransformationMethod} that wraps the provided {@link TransformationMethod} and
 * processes its result with EmojiCompat.
 */
class EmojiTransformationMethod implements TransformationMethod {
    private final TransformationMethod delegate;

    EmojiTransformationMethod(final TransformationMethod transformationMethod) {
        this.delegate = transformationMethod;
    }

    /**
     * @return the TransformationMethod instance wrapped by this
     */
    public TransformationMethod getDelegate() {
        return delegate;
    }

    @Override
    public CharSequence getTransformation(CharSequence sourceText, View view) {
        if (view.isInEditMode()) {
            // In edit mode the delegate is also skipped and the raw text is returned.
            return sourceText;
        }

        CharSequence transformed = sourceText;
        // transform the text with delegate if set
        if (delegate != null) {
            // With a null delegate the source text passes through as is.
            transformed = delegate.getTransformation(sourceText, view);
        }

        // process the transformed sequence to update spans
        if (transformed != null
                && EmojiCompat.get().getLoadState() == EmojiCompat.LOAD_STATE_SUCCEEDED) {
            // Processed only once loaded; otherwise the delegate's result is returned without emoji
            // processing.
            return EmojiCompat.get().process(transformed);
        } else {
            return transformed;
        }
    }

    @Override
    public void onFocusChanged(final View view, final CharSequence sourceText,
                               final boolean focused, final int direction,
                               final Rect previouslyFocusedRect) {
        // A null delegate means focus changes are ignored.
        if (delegate != null) {
            delegate.onFocusChanged(view, sourceText, focused, direction, previouslyFocusedRect);
        }
    }

}
