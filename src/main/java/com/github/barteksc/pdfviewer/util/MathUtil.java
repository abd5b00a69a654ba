/*
 * Static float helpers for min, max, clamp, floor and ceil.
 */
package com.github.barteksc.pdfviewer.util;

public class MathUtil {

    public static float min(float a, float b) {
        return a > b ? b : a;
    }

    public static float clamp(float a, float min, float max) {
        if (a <= min) {
            return min;
        } else if (a >= max) {
            return max;
        } else {
            return a;
        }
    }

    public static int floor(float a) {
        // Adding 16384 before the int cast makes truncation round down for inputs above -16384,
        // e.g. -1.5 becomes 16382.5, truncates to 16382, then 16382 - 16384 = -2.
        return (int) (a + 16384.0) - 16384;
    }

    public static float max(float a, float b) {
        return a < b ? b : a;
    }

    public static int ceil(float a) {
        return (int) (a + 16384.999999999996) - 16384;
    }
}
