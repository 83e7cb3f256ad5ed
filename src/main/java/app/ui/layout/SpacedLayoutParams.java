/*
 * Adds nothing to MarginLayoutParams; its three constructors pass straight through, so it can be
 * built from XML attributes, from other params, or from a width and height.
 */
package app.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class SpacedLayoutParams extends ViewGroup.MarginLayoutParams {

    public SpacedLayoutParams(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    public SpacedLayoutParams(ViewGroup.LayoutParams source) {
        super(source);
    }

    public SpacedLayoutParams(int width, int height) {
        super(width, height);
    }

}
