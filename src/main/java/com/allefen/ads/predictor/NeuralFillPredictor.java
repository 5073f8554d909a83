/*
 * Neural variant of the fill predictor that uses a 7-day lookback and a 291-value input vector
 * built from hourly thresholds and fill counts. buildFeatures collects both histories starting an
 * hour before the requested time. toModelInput then keeps 72 of the 168 hours, splits each history
 * into clamped values plus a category or presence flag, and prepends the hour and day. A
 * remaining-impressions penalty goes last.
 */
package com.allefen.ads.predictor;

import android.content.Context;
import android.content.res.AssetManager;

import com.allefen.ads.AdConfig;
import com.allefen.util.TimeUtil;

public class NeuralFillPredictor extends FillPredictor {

    /**
     * Lazily created shared predictor that getInstance returns on every later call.
     */
    private static FillPredictor instance;

    public static FillPredictor getInstance(Context context) {
        if (instance == null) {
            // Matches the length of the vector from toModelInput: 2 + 72 * 2 + 72 * 2 + 1 = 291.
            int featureCount = 291;
            instance = new NeuralFillPredictor(context.getAssets(), "file:///android_asset/ml/nn_t3dv5c.pb", featureCount, "dense_1_input", "output_0");
        }
        return instance;
    }

    @Override
    public int[] getInputShape() {
        throw new UnsupportedOperationException();
    }

    protected NeuralFillPredictor(AssetManager assetManager, String modelFile, int featureCount, String modelInputName, String modelOutputName) {
        super(assetManager, modelFile, featureCount, modelInputName, modelOutputName);
    }

    @Override
    public int getLookbackDays() {
        return 7;
    }

    /**
     * Maps each threshold to a category: -2 (hour before the store began) gives 0, exactly 0 gives
     * 2, below 0.05 gives 3, and anything else gives 1; for example 0.03 gives 3 and 0.4 gives 1.
     */
    public static float[] toLabels(float[] thresholds) {
        float[] labels = new float[thresholds.length];
        for (int i = 0; i < thresholds.length; ++i) {
            if (thresholds[i] == -2) {
                labels[i] = 0;
            } else if (thresholds[i] == 0) {
                labels[i] = 2;
            } else {
                if (thresholds[i] < 0.05) {
                    labels[i] = 3;
                } else {
                    labels[i] = 1;
                }
            }
        }
        return labels;
    }

    /**
     * Hours marked -1 (before the first recorded fill) give 0, and all real counts, including 0,
     * give 1.
     */
    public static float[] toBinaryFlags(int[] counts) {
        float[] flags = new float[counts.length];
        for (int i = 0; i < counts.length; ++i) {
            flags[i] = counts[i] >= 0 ? 1 : 0;
        }
        return flags;
    }

    // keeps the two most recent days and the last day of the window
    public static float[] selectFeatureWindow(float[] thresholds) {
        // Needs at least 168 entries; it copies indices 0 to 47 and 144 to 167.
        float[] features = new float[72];
        System.arraycopy(thresholds, 0, features, 0, 48);
        System.arraycopy(thresholds, 144, features, 48, 24);
        return features;
    }

    public static int[] selectFeatureWindowInts(int[] counts) {
        int[] features = new int[72];
        System.arraycopy(counts, 0, features, 0, 48);
        System.arraycopy(counts, 144, features, 48, 24);
        return features;
    }

    /**
     * Negative markers such as -2 become 0, because toLabels already records their meaning
     * separately.
     */
    public static float[] clampNegative(float[] input) {
        float[] output = new float[input.length];
        for (int i = 0; i < input.length; ++i) {
            output[i] = input[i] < 0 ? 0 : input[i];
        }
        return output;
    }

    public static int[] clampNegativeInts(int[] input) {
        int[] output = new int[input.length];
        for (int i = 0; i < input.length; ++i) {
            output[i] = input[i] < 0 ? 0 : input[i];
        }
        return output;
    }

    private float[] toFloats(int[] input) {
        float[] output = new float[input.length];
        for (int i = 0; i < input.length; ++i) {
            output[i] = input[i];
        }
        return output;
    }

    /**
     * Both histories end one hour before timestamp, while hour and day come from timestamp itself;
     * weekday is always 0 here.
     */
    public Features buildFeatureSet(long timestamp, int impressionsLeft) {
        long startTime = TimeUtil.hoursBefore(timestamp, 1);
        int[] counts = getHourlyFillCounts(startTime, getLookbackDays());
        float[] thresholds = getHourlyThresholdsWithFloor(startTime, getLookbackDays());
        int hour = TimeUtil.getHour(timestamp);
        int day = TimeUtil.getDay(timestamp);
        float[] extra = new float[0];
        int[] flags = new int[0];
        return new Features(thresholds, day, hour, 0, extra, counts, flags, impressionsLeft);
    }

    @Override
    public Features buildFeatures(long timestamp) {
        // Reads the remaining impressions at call time, so each prediction reflects the current ad
        // configuration.
        int impressionsLeft = AdConfig.getInstance().getImpressionsLeft();
        return buildFeatureSet(timestamp, impressionsLeft);
    }

    /**
     * Grows as remaining impressions fall below 5, for example 2 left gives 3, and it is 0 from 5
     * upward.
     */
    protected int dayPenalty(int impressionsLeft) {
        return Math.max(5 - impressionsLeft, 0);
    }

    @Override
    public float[] toModelInput(Features features) {
        // Labels, clamping and flags are all computed from these 72 selected hours, so every block
        // has the same length.
        float[] thresholds = selectFeatureWindow(features.getValues());
        int day = features.getDay();
        int hour = features.getHour();
        int dayPenalty = dayPenalty(features.getImpressionsLeft());
        int[] counts = selectFeatureWindowInts(features.getCounts());
        float[] labels = toLabels(thresholds);
        float[] clampedThresholds = clampNegative(thresholds);
        float[] binaryFlags = toBinaryFlags(counts);
        int[] clampedCounts = clampNegativeInts(counts);

        // Layout is hour, day, 72 clamped thresholds, 72 labels, 72 clamped counts, 72 presence
        // flags and the penalty, which is 291 slots in total.
        float[] input = new float[thresholds.length * 2 + 2 + counts.length * 2 + 1];
        int i = 0;
        input[i++] = hour;
        input[i++] = day;
        System.arraycopy(clampedThresholds, 0, input, i, clampedThresholds.length);
        i += clampedThresholds.length;
        System.arraycopy(labels, 0, input, i, labels.length);
        i += labels.length;
        System.arraycopy(toFloats(clampedCounts), 0, input, i, clampedCounts.length);
        i += clampedCounts.length;
        System.arraycopy(binaryFlags, 0, input, i, binaryFlags.length);

        // i is not advanced past the flags block, so the penalty is written at i plus its length,
        // which is the final slot, index 290.
        input[i + binaryFlags.length] = dayPenalty;
        return input;
    }

}
