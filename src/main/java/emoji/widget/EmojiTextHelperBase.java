/*
 * Abstract base for the TextView side; subclasses receive the view's current filter array and
 * return the array to install.
 */
package emoji.widget;

import android.text.InputFilter;

/**
 * What EmojiTextViewHelper asks of the helper it picks: the always-on one or the one that
 * follows EmojiCompat configuration.
 */
abstract class EmojiTextHelperBase {

    abstract InputFilter[] getFilters(InputFilter[] filters);

    abstract void updateTransformation(boolean isDelayable);

    abstract void setEnabled(boolean enabled);
}
