package com.pspdfkit.internal;

/**
 * Small numeric helpers of the kit.
 */
public final class MathUtils {

    private MathUtils() {
    }

    /** The smallest of the values (at least one). */
    public static float min(float... values) {
        float min = values[0];
        for (float value : values) {
            min = Math.min(min, value);
        }
        return min;
    }

    /** The largest of the values (at least one). */
    public static float max(float... values) {
        float max = values[0];
        for (float value : values) {
            max = Math.max(max, value);
        }
        return max;
    }
}
