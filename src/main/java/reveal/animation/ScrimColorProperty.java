package reveal.animation;

import android.util.Property;

/**
 * Exposes a RevealView's scrim color to animators as an Integer property.
 */
public class ScrimColorProperty extends Property {

    public static final Property CIRCULAR_REVEAL_SCRIM_COLOR = new ScrimColorProperty("circularRevealScrimColor");

    private ScrimColorProperty(String name) {
        super(Integer.class, name);
    }


    public Integer getCircularRevealScrimColor(RevealView view) {
        return view.getCircularRevealScrimColor();
    }


    public void setCircularRevealScrimColor(RevealView view, Integer scrimColor) {
        // The view setter takes an int, so unboxing a null value here throws NullPointerException.
        view.setCircularRevealScrimColor(scrimColor);
    }




    @Override
    public Object get(Object object) {
        return getCircularRevealScrimColor((RevealView)object);
    }


    @Override
    public void set(Object object, Object value) {
        setCircularRevealScrimColor((RevealView)object, (Integer)value);
    }
}
