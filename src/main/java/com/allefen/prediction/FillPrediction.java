/*
 * Immutable holder for one predicted fill value.
 */
package com.allefen.prediction;

public class FillPrediction {

    private final float value;

    public FillPrediction(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }
}
