package emoji.widget;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

/**
 * Adds or removes the emoji filter and transformation on one TextView, following the enabled flag,
 * which starts true.
 */
class EmojiEnabledTextHelper extends EmojiTextHelperBase {

    private final EmojiInputFilter emojiFilter;
    private final TextView textView;

    private boolean enabled;

    EmojiEnabledTextHelper(TextView textView) {
        this.textView = textView;
        this.enabled = true;
        emojiFilter = new EmojiInputFilter(textView);
    }

    /**
     * Safely add the emoji input filter if not already added, resize the
     * filter array as necessary.
     *
     * @param filters current input filters
     * @return emoji input filter added
     */
    private InputFilter[] addEmojiFilter(final InputFilter[] filters) {
        final int length = filters.length;
        // don't add if already added.
        for (int i = 0; i < length; i++) {
            // Compared by identity, so only this helper's own filter counts as already present. In
            // that case the same array is returned.
            if (filters[i] == emojiFilter) {
                return filters;
            }
        }
        // make space for this new local member.
        final InputFilter[] newFilters = new InputFilter[filters.length + 1];
        // copy the existing filters to the new array
        System.arraycopy(filters, 0, newFilters, 0, length);
        // add emoji filter at the last position in the new filters array.
        newFilters[length] = emojiFilter;
        // Example: [a, b] becomes [a, b, emoji]; the input array is never modified.
        return newFilters;
    }

    /**
     * Matches by type, so any EmojiInputFilter is found, including one added by another helper.
     * Keys are array positions.
     */
    private SparseArray findEmojiFilters(final InputFilter[] filters) {
        final int length = filters.length;
        final SparseArray emojiFilters = new SparseArray(1);
        for (int i = 0; i < length; i++) {
            InputFilter filter = filters[i];
            if (filter instanceof EmojiInputFilter) {
                emojiFilters.put(i, filter);
            }
        }
        return emojiFilters;
    }

    private InputFilter[] removeEmojiFilters(final InputFilter[] filters) {
        final SparseArray emojiSpanIndices = findEmojiFilters(filters);
        if (emojiSpanIndices.size() == 0) {
            return filters;
        }
        final int currentFiltersLength = filters.length;
        // Example: [a, emoji, b] finds index 1 and yields [a, b]. With no match the same array is
        // returned.
        final InputFilter[] newFilters = new InputFilter[filters.length - emojiSpanIndices.size()];
        int newFilterIndex = 0;
        for (int i = 0; i < currentFiltersLength; i++) {
            if (emojiSpanIndices.indexOfKey(i) < 0) {
                newFilters[newFilterIndex] = filters[i];
                newFilterIndex++;
            }
        }
        return newFilters;
    }

    private TransformationMethod unwrapTransformation(
            final TransformationMethod transformationMethod) {
        if (transformationMethod instanceof EmojiTransformationMethod) {
            // The stored delegate may be null when a null transformation was wrapped earlier.
            return ((EmojiTransformationMethod) transformationMethod).getDelegate();
        }
        return transformationMethod;
    }

    /**
     * Updating the InputFilters of TextView.
     */
    private void updateFilters() {
        // obtain existing filters
        final InputFilter[] filters = textView.getFilters();
        // filters are returned from the TextView as the exact reference of what was set.
        // we can safely replace the array and add to it for our purpose.
        textView.setFilters(getFilters(filters));
    }

    private TransformationMethod wrapTransformation(
            final TransformationMethod transformationMethod) {
        if (transformationMethod instanceof EmojiTransformationMethod) {
            // Already wrapped; a second wrap would process the text twice.
            return transformationMethod;
        }
        if (transformationMethod instanceof PasswordTransformationMethod) {
            // Password transformations stay unwrapped, so masked text is not emoji processed.
            return transformationMethod;
        }
        // A null transformation is wrapped too; EmojiTransformationMethod handles a null delegate.
        return new EmojiTransformationMethod(transformationMethod);
    }

    @Override
    InputFilter[] getFilters(InputFilter[] filters) {
        if (!enabled) {
            return removeEmojiFilters(filters);
        }
        return addEmojiFilter(filters);
    }

    @Override
    void updateTransformation(boolean isDelayable) {
        // A false flag leaves the view untouched.
        if (isDelayable) {
            updateTransformation();
        }
    }

    @Override
    void setEnabled(final boolean enabled) {
        // The flag is set first because both updates below read it.
        this.enabled = enabled;
        updateTransformation();
        updateFilters();
    }

    void setEnabledInternal(final boolean enabled) {
        // Stores the flag only, leaving the view's filters and transformation as they are.
        this.enabled = enabled;
    }

    void updateTransformation() {
        // obtain existing transformation
        final TransformationMethod transformationMethod = selectTransformation(
                textView.getTransformationMethod());
        // transforming existing transformation for emoji
        textView.setTransformationMethod(transformationMethod);
    }

    TransformationMethod selectTransformation(
            final TransformationMethod transformationMethod) {
        if (enabled) {
            return wrapTransformation(transformationMethod);
        } else {
            return unwrapTransformation(transformationMethod);
        }
    }

}
