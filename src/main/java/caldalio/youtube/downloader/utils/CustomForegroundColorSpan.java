/*
 * Colours the spanned text. As an UpdateAppearance, it changes only how the text is drawn, so
 * applying it needs no new measurement.
 */
package caldalio.youtube.downloader.utils;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

/**
 * Draws the spanned text in the given colour.
 */
public class CustomForegroundColorSpan extends CharacterStyle implements UpdateAppearance {
    private final int color;

    public CustomForegroundColorSpan(int color) {
        this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        // Only the paint's colour changes; size and typeface stay as the other spans set them.
        paint.setColor(color);
    }
}
