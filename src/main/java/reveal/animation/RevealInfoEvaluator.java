package reveal.animation;

import android.animation.TypeEvaluator;

import util.MathUtils;

public class RevealInfoEvaluator implements TypeEvaluator {

    public static final TypeEvaluator INSTANCE = new RevealInfoEvaluator();
    /**
     * One result object is reused for every call, and INSTANCE is shared by all animators. A
     * caller that keeps a returned value must copy it before the next call.
     */
    private final RevealInfo tempInfo = new RevealInfo();


    public RevealInfo interpolate(float fraction, RevealInfo startValue, RevealInfo endValue) {
        tempInfo.set(
                MathUtils.lerp(startValue.centerX, endValue.centerX, fraction),
                MathUtils.lerp(startValue.centerY, endValue.centerY, fraction),
                MathUtils.lerp(startValue.radius, endValue.radius, fraction));

        return tempInfo;
    }


    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        return interpolate(fraction, (RevealInfo)startValue, (RevealInfo)endValue);
    }
}
