/*
 * Immutable summary of one clock hour: its stored threshold, its highest fill value (0 when it has
 * no fills) and whether any fill fell in it. Only code in this package can construct it.
 */
package com.allefen.ads.threshold;

public final class UlwEntry {

    private final float threshold;
    private final float maxFill;
    private final boolean hasFill;

    UlwEntry(float threshold, float maxFill, boolean hasFill) {
        this.threshold = threshold;
        this.maxFill = maxFill;
        this.hasFill = hasFill;
    }

    public float getThreshold() {
        return threshold;
    }

    public float getMaxFill() {
        return maxFill;
    }

    public boolean hasFill() {
        return hasFill;
    }
}
