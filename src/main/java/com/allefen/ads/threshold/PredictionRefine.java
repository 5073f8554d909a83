/*
 * Ways to refine a threshold: leave it as is, cut it by a fraction, or cut it by a fixed amount.
 */
package com.allefen.ads.threshold;

public enum PredictionRefine {
    NONE,
    PERCENT,
    ABSOLUTE
}
