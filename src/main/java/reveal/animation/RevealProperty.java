package reveal.animation;

import android.util.Property;

/**
 * Exposes a RevealView's reveal info to ObjectAnimator. The get and set methods cast their
 * argument, so any other object type throws ClassCastException.
 */
public class RevealProperty extends Property {

    public static final Property CIRCULAR_REVEAL = new RevealProperty("circularReveal");

    private RevealProperty(String name) {
        super(RevealInfo.class, name);
    }


    public RevealInfo getRevealInfo(RevealView view) {
        return view.getRevealInfo();
    }


    public void setRevealInfo(RevealView view, RevealInfo revealInfo) {
        view.setRevealInfo(revealInfo);
    }




    @Override
    public Object get(Object object) {
        return getRevealInfo((RevealView)object);
    }


    @Override
    public void set(Object object, Object value) {
        setRevealInfo((RevealView)object, (RevealInfo)value);
    }
}
