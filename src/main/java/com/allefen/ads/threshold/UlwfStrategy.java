/*
 * Names the threshold strategies. The chosen one is read from the prefs and falls back to K5 when
 * nothing is stored. Only NN_T3DV5C counts as direct threshold prediction, and every strategy gets
 * the same neural fill predictor.
 */
package com.allefen.ads.threshold;

import com.allefen.ads.predictor.FillPredictor;
import com.allefen.ads.predictor.NeuralFillPredictor;
import com.allefen.config.AppContextHolder;
import com.allefen.prefs.Prefs;

public enum UlwfStrategy {
    K5,
    WTPV0,
    WTPV2,
    NN_T3DV5C;

    public boolean isDirectThresholdPrediction() {
        return this == NN_T3DV5C;
    }

    public static UlwfStrategy get() {
        return Prefs.getOrDefault(UlwfThreshold.STRATEGY, K5);
    }

    public static FillPredictor getPredictor() {
        return NeuralFillPredictor.getInstance(AppContextHolder.getContext());
    }
}
