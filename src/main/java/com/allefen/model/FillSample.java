/*
 * One recorded ad fill, with its time kept by FillRecord and its value as read back from a fill
 * database row.
 */
package com.allefen.model;

public class FillSample extends FillRecord {

    private final float value;

    public FillSample(long timestamp, float value) {
        super(timestamp);
        this.value = value;
    }

    public float getValue() {
        return value;
    }
}
