/*
 * Predicts an ad fill value with a TensorFlow graph loaded from app assets, and builds its hourly
 * input history from the ULW threshold store and the fill database. Each helper array is indexed
 * backwards in hours, so index 0 is the hour at the given timestamp and index i is i hours
 * earlier. buildFeatures gathers a Features snapshot, toModelInput flattens it to the graph's
 * input vector, and predict feeds that vector, runs the graph and wraps the first output value.
 * Subclasses change the lookback window and the input layout by overriding getLookbackDays,
 * buildFeatures and toModelInput.
 */
package com.allefen.ads.predictor;

import android.content.res.AssetManager;

import com.allefen.ads.AdConfig;
import com.allefen.ads.threshold.UlwEntry;
import com.allefen.ads.threshold.UlwStore;
import com.allefen.config.AppContextHolder;
import com.allefen.model.FillRecord;
import com.allefen.prediction.FillPrediction;
import com.allefen.ui.helper.AdFillDatabaseHelper;
import com.allefen.util.TimeUtil;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

import java.util.List;

public abstract class FillPredictor {

    /**
     * Graph session shared by every predict call, so it must only be driven from the synchronized
     * predict method.
     */
    private TensorFlowInferenceInterface inference;
    private final String modelInputName;
    private final String modelOutputName;
    private final int featureCount;
    /**
     * Reused for every prediction; its length is the graph output's second dimension, read once in
     * the constructor.
     */
    private final float[] outputBuffer;
    private final String[] outputNames;

    /**
     * Returns lookbackDays * 24 values, one per hour going back from timestamp, for example 72
     * values for 3 days.
     */
    public static float[] getHourlyThresholds(long timestamp, int lookbackDays) {
        UlwStore store = UlwStore.getInstance(AppContextHolder.getContext());
        float[] thresholds = new float[lookbackDays * 24];
        for (int i = 0; i < thresholds.length; ++i) {
            UlwEntry entry = store.getEntry(TimeUtil.hoursBefore(timestamp, i));
            // An hour with no stored entry, or with an entry that reports no fill, contributes 0.
            thresholds[i] = entry != null && entry.hasFill() ? entry.getMaxFill() : 0;
        }
        return thresholds;
    }

    /**
     * Like getHourlyThresholds, but it separates hours before the store's start time (-2) from
     * hours inside it that have no entry (0).
     */
    public static float[] getHourlyThresholdsWithFloor(long timestamp, int lookbackDays) {
        UlwStore store = UlwStore.getInstance(AppContextHolder.getContext());
        long firstAllowedTime = store.getStartTime();
        float[] thresholds = new float[lookbackDays * 24];
        for (int i = 0; i < thresholds.length; ++i) {
            long time = TimeUtil.hoursBefore(timestamp, i);
            if (time < firstAllowedTime) {
                thresholds[i] = -2;  // hour lies before the first stored entry
            } else {
                UlwEntry entry = store.getEntry(time);
                // No hasFill check is made here, so an entry that exists always contributes its
                // max fill.
                thresholds[i] = entry != null ? entry.getMaxFill() : 0;
            }
        }
        return thresholds;
    }

    /**
     * Counts fill records per hour over the lookback window, and uses -1 for hours older than the
     * first record in the database.
     */
    public static int[] getHourlyFillCounts(long timestamp, int lookbackDays) {
        AdFillDatabaseHelper db = AdFillDatabaseHelper.getInstance(AppContextHolder.getContext());
        long firstAllowedTime = db.getFirstTimestamp();
        // The long literal keeps the product in long arithmetic, so large day counts do not
        // overflow int.
        long startTime = timestamp - lookbackDays * 86400000L;
        List<FillRecord> records = db.getFills(startTime, timestamp);
        int[] counts = new int[lookbackDays * 24];
        // one bucket per hour, counted back from timestamp
        for (FillRecord record : records) {
            // Hours elapsed since the record, rounded down, give its bucket; a record 90 minutes
            // before timestamp lands in index 1.
            int index = (int) ((timestamp - record.getTimestamp()) / 3600000L);
            ++counts[index];
        }
        for (int i = 0; i < counts.length; ++i) {
            // This runs after counting, so a pre-history hour reads -1 even if records were
            // counted into it.
            if (TimeUtil.hoursBefore(timestamp, i) < firstAllowedTime) {
                counts[i] = -1;  // no data recorded this far back, mark the hour as missing
            }
        }
        return counts;
    }

    /**
     * Loads the graph first, because the output width is read from the loaded graph before the
     * buffer can be sized.
     */
    protected FillPredictor(AssetManager assetManager, String modelFile, int featureCount, String modelInputName, String modelOutputName) {
        this.modelInputName = modelInputName;
        this.modelOutputName = modelOutputName;
        inference = new TensorFlowInferenceInterface(assetManager, modelFile);
        // size(1) is the second dimension of the output tensor, which is taken as the number of
        // values per prediction.
        int outputDim = (int) inference.graphOperation(modelOutputName).output(0).shape().size(1);
        this.featureCount = featureCount;
        outputNames = new String[]{modelOutputName};
        outputBuffer = new float[outputDim];
    }

    public abstract int[] getInputShape();

    public static class Features {

        private final float[] values;
        private final int[] counts;
        private final int day;
        private final int hour;
        private final int weekday;
        private final float[] extra;
        private final int[] flags;
        private final int impressionsLeft;

        public Features(float[] values, int day, int hour, int weekday) {
            this(values, day, hour, weekday, null, null, null, 0);
        }

        public Features(float[] values, int day, int hour, int weekday, float[] extra, int[] counts, int[] flags, int impressionsLeft) {
            this.values = values;
            this.day = day;
            this.hour = hour;
            this.weekday = weekday;
            this.extra = extra;
            this.counts = counts;
            this.flags = flags;
            this.impressionsLeft = impressionsLeft;
        }

        public float[] getValues() {
            return values;
        }

        public int getDay() {
            return day;
        }

        public int getHour() {
            return hour;
        }

        public int getWeekday() {
            return weekday;
        }

        public int[] getCounts() {
            return counts;
        }

        public int getImpressionsLeft() {
            return impressionsLeft;
        }
    }

    /**
     * The base feature set holds 3 days of hourly thresholds ending one hour before timestamp, and
     * empty counts, extra values and flags.
     */
    public Features buildFeatures(long timestamp) {
        int weekday = AdConfig.getInstance().getImpressionsLeft();
        float[] thresholds = getHourlyThresholds(TimeUtil.hoursBefore(timestamp, 1), getLookbackDays());
        int hour = TimeUtil.getHour(timestamp);
        int day = TimeUtil.getDay(timestamp);
        int[] counts = new int[0];
        float[] extra = new float[0];
        int[] flags = new int[0];
        int impressionsLeft = AdConfig.getInstance().getImpressionCount();
        return new Features(thresholds, day, hour, weekday, extra, counts, flags, impressionsLeft);
    }

    public int getLookbackDays() {
        return 3;
    }

    /**
     * By default the raw threshold array is the model input, so its length must equal
     * featureCount.
     */
    protected float[] toModelInput(Features features) {
        return features.getValues();
    }

    /**
     * Synchronized because the inference session and outputBuffer are shared state across
     * concurrent callers.
     */
    public synchronized FillPrediction predict(Features features) {
        float[] values = toModelInput(features);
        // Feeds a 1 x featureCount batch; values must hold exactly featureCount floats.
        inference.feed(modelInputName, values, 1L, featureCount);
        inference.run(outputNames, false);
        inference.fetch(modelOutputName, outputBuffer);
        // A graph with an empty output yields null instead of a prediction.
        if (outputBuffer.length == 0) {
            return null;
        }
        float predictedValue = outputBuffer[0];
        // Predictions are floored at 0.25, so a raw output of 0.1 becomes 0.25.
        predictedValue = predictedValue <= 0.25f ? 0.25f : predictedValue;
        return new FillPrediction(predictedValue);
    }

}
