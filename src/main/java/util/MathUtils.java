/*
 * Float helpers; lerp(10, 20, 0.25) computes 10 + (20 - 10) * 0.25 = 12.5.
 */
package util;

public final class MathUtils {

    /**
     * Linear interpolation: fraction 0 gives start, 1 gives stop; values outside [0, 1] go past
     * them.
     */
    public static float lerp(float start, float stop, float fraction) {
        return start + (stop - start) * fraction;
    }
}
