/*
 * Comparisons through Float.compare and Long.compare, so NaN sorts above every other float and -0f
 * sorts below 0f.
 */
package com.allefen.util;

public final class NumberUtil {

    public static int compareFloats(float a, float b) {
        return Float.compare(a, b);
    }

    public static int compareLongs(long a, long b) {
        return Long.compare(a, b);
    }
}
