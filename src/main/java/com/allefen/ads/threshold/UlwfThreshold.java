/*
 * Decides the floor value for ad requests from preferences and then records the result.
 * computeThreshold returns 0 when the feature is disabled or the strategy is WTPV2, and delegates
 * to Wtpv0Threshold for WTPV0. Otherwise pickThreshold either asks a FillPredictor for a direct
 * value or takes an order statistic from ThresholdHistory. Both paths refine the value, raise it
 * to the minimum floor and save it to ThresholdHistory, and pickThreshold then caps it at the
 * maximum floor. The direct path also triggers a once-a-day report that compares yesterday's
 * stored hourly thresholds with an ideal value derived from the recorded fill samples.
 */
package com.allefen.ads.threshold;

import com.allefen.ads.AdConfig;
import com.allefen.ads.predictor.FillPredictor;
import com.allefen.config.AppContextHolder;
import com.allefen.config.ConfigKeys;
import com.allefen.insights.kinesis.EventBuilder;
import com.allefen.model.FillSample;
import com.allefen.prefs.PrefKey;
import com.allefen.prefs.Prefs;
import com.allefen.ui.helper.AdFillDatabaseHelper;
import com.allefen.ui.helper.AdManagerInterstitial;
import com.allefen.util.AppTime;
import com.allefen.util.Clock;
import com.allefen.util.NumberUtil;
import com.allefen.util.TimeUtil;
import com.allefen.util.json.JsonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks the ad floor threshold according to the configured ULWF strategy.
 */
public final class UlwfThreshold {

    /**
     * These keys are read from the shared config group; REFINE_TYPE and REFINE_VALUE drive
     * refineThreshold, and MIN_FLOOR and MAX_FLOOR bound the result.
     */
    public static final PrefKey<Float> REFINE_VALUE = new PrefKey<>("fillPredictionRefineValue", Float.class, "peel_config", true, new String[]{"amplitudeSynced"});
    public static final PrefKey<Float> MIN_FLOOR = new PrefKey<>("minAcceptedFloor", Float.class, "peel_config", true, new String[]{"amplitudeSynced"});
    public static final PrefKey<PredictionRefine> REFINE_TYPE = new PrefKey<>("fillPredictionRefineType", PredictionRefine.class, "peel_config", true, new String[]{"amplitudeSynced"});
    public static final PrefKey<Integer> MAX_THRESHOLD_INDEX = new PrefKey<>("maxThresholdIndex", Integer.class, "peel_config", true, new String[]{"amplitudeSynced"});
    public static final PrefKey<UlwfStrategy> STRATEGY = new PrefKey<>("ulwfStrategy", UlwfStrategy.class, "peel_config", true, new String[]{"amplitudeSynced"});
    public static final PrefKey<Float> MAX_FLOOR = new PrefKey<>("maxAcceptedFloor", Float.class, "peel_config", true, new String[]{"amplitudeSynced"});

    /**
     * Holds the start of the last day that was reported, and also serves as the lock that keeps
     * the daily report from running twice at once.
     */
    private static final PrefKey<Long> LAST_EVENT_TIME = new PrefKey<>("dailyThresholdPrediction1119Event", Long.class);

    /**
     * Uses the current clock time and remaining impressions, and sends no verbose event.
     */
    public static float getThreshold() {
        return resolveThreshold(false);
    }

    private static float resolveThreshold(boolean verboseLogging) {
        long refTime = Clock.getInstance().now();
        int impressionsLeft = AdConfig.getInstance().getImpressionsLeft();
        return computeThreshold(refTime, impressionsLeft, verboseLogging);
    }

    public static float computeThreshold(long refTime, int impressionsLeft, boolean verboseLogging) {
        boolean enableUlwfThreshold = Prefs.get(ConfigKeys.ENABLE_ULWF_THRESHOLD);
        //disable ulw floor
        float threshold;
        // With the feature disabled, no floor is applied, whatever the strategy.
        if (!enableUlwfThreshold) {
            threshold = 0;
        } else {
            UlwfStrategy strategy = Prefs.get(STRATEGY);
            if (strategy == UlwfStrategy.WTPV0) {
                threshold = new Wtpv0Threshold().calculate(refTime);
            } else if (strategy == UlwfStrategy.WTPV2) {
                threshold = 0;
            } else {
                threshold = pickThreshold(refTime, impressionsLeft, verboseLogging);
            }
        }
        return threshold;
    }

    private static float pickThreshold(long refTime, int impressionsLeft, boolean verboseLogging) {
        // Raised to at least 1, so the index cap in computeFromSamples is never 0 or negative
        // because of this argument.
        if (impressionsLeft <= 0) {
            impressionsLeft = 1;
        }
        // K5 is the fallback when no strategy is stored, which selects the sample-based path
        // unless K5 reports direct prediction.
        UlwfStrategy strategy = Prefs.getOrDefault(STRATEGY, UlwfStrategy.K5);
        float threshold;
        if (strategy.isDirectThresholdPrediction()) {
            threshold = predictThreshold(refTime, impressionsLeft, verboseLogging);
        } else {
            threshold = computeFromSamples(refTime, impressionsLeft, verboseLogging);
        }
        // The cap is applied last, so MAX_FLOOR wins even over MIN_FLOOR; with MIN_FLOOR 1.0 and
        // MAX_FLOOR 0.8 the result is 0.8.
        return Math.min(threshold, Prefs.getOrDefault(MAX_FLOOR, 10f));
    }

    private static float predictThreshold(long refTime, int impressionsLeft, boolean verboseLogging) {
        // The predictor builds its own features for refTime; the prediction is already floored at
        // 0.25 before refinement.
        FillPredictor predictor = UlwfStrategy.getPredictor();
        float threshold = predictor.predict(predictor.buildFeatures(refTime)).getValue();
        float adjustedThreshold = refineThreshold(threshold);
        float minAcceptedFloor = Prefs.get(MIN_FLOOR);
        adjustedThreshold = adjustedThreshold < minAcceptedFloor ? minAcceptedFloor : adjustedThreshold;
        // The adjusted value, not the raw prediction, is what ThresholdHistory keeps for refTime.
        ThresholdHistory.getInstance().saveThreshold(refTime, adjustedThreshold);
        if (verboseLogging) {
            Map<String, Object> jsonMap = new HashMap<>();
            jsonMap.put("calculated_threshold", ThresholdHistory.round(threshold));
            jsonMap.put("adjusted_threshold", ThresholdHistory.round(adjustedThreshold));
            jsonMap.put("impressions_left_count", impressionsLeft);
            new EventBuilder().setEventId(1117).setContextId(201).setThreshold(adjustedThreshold).setMessage(JsonUtil.getGson().toJson(jsonMap)).setCalculatedThreshold(threshold).setAdjustedThreshold(adjustedThreshold).setTime(AppTime.current()).setImpressionsLeft(impressionsLeft).setInterstitialState(AdManagerInterstitial.getInstance().getInterstitialState()).send();
        }
        // Called on every direct prediction; the date check inside keeps the actual report to once
        // a day.
        reportDailyFills();
        return adjustedThreshold;
    }

    // Once a day, compares yesterday's hourly thresholds with the ideal ones derived from the recorded fills.
    private static void reportDailyFills() {
        synchronized (LAST_EVENT_TIME) {
            long lastTime = Prefs.getOrDefault(LAST_EVENT_TIME, -1L);
            long todayStart = TimeUtil.startOfDay(Clock.getInstance().now());
            // If today has already been reported, the method returns without touching the
            // database.
            if (todayStart <= lastTime) {
                return;
            }
            int dailyCap = AdConfig.getDailyCap();
            // Returns before LAST_EVENT_TIME is written, so a day skipped here or for a missing
            // MIN_FLOOR is retried on later calls.
            if (dailyCap <= 0) {
                return;
            }
            if (!Prefs.contains(MIN_FLOOR)) {
                return;
            }
            float minAcceptedFloor = Prefs.get(MIN_FLOOR);
            AdFillDatabaseHelper db = AdFillDatabaseHelper.getInstance(AppContextHolder.getContext());
            // Goes back one day and normalizes the result through startOfDay, so the query covers
            // yesterday's start up to today's start.
            long yesterdayStart = TimeUtil.startOfDay(todayStart - 86400 * 1000L);
            List<FillSample> samples = db.getSamples(yesterdayStart, todayStart);
            Collections.sort(samples, UlwfThreshold::compareByValue);
            UlwStore store = UlwStore.getInstance(AppContextHolder.getContext());
            for (int i = 0; i < 24; ++i) {
                long timestamp = TimeUtil.hoursAfter(yesterdayStart, i);
                UlwEntry entry = store.getEntry(timestamp);
                // Only hours that had a positive stored threshold are compared.
                if (entry != null && entry.getThreshold() > 0) {
                    // Too few samples overall to fill the daily cap means the ideal is simply the
                    // minimum floor.
                    float sampleThreshold = samples.size() < dailyCap ? minAcceptedFloor :
                            findAdjustedThreshold(timestamp, minAcceptedFloor, dailyCap, samples);
                    logThresholdError(timestamp, sampleThreshold, entry, minAcceptedFloor);
                }
            }
            // Written only after all 24 hours are processed.
            Prefs.put(LAST_EVENT_TIME, todayStart);
        }
    }

    private static int compareByValue(FillSample a, FillSample b) {
        return NumberUtil.compareFloats(a.getValue(), b.getValue());
    }

    /**
     * Entries below the floor are skipped. Error value is ideal minus recorded and rate is
     * relative to ideal: ideal 1.0 and recorded 0.8 give a value of 0.2 and a rate of 0.2.
     */
    private static void logThresholdError(long timestamp, float idealThreshold, UlwEntry entry, float minAcceptedFloor) {
        if (entry.getThreshold() < minAcceptedFloor) {
            return;
        }
        float recordedThreshold = entry.getThreshold();
        float errorValue = idealThreshold - recordedThreshold;
        float errorRate = errorValue / idealThreshold;
        Map<String, Object> jsonMap = new HashMap<>();
        jsonMap.put("ideal_threshold", idealThreshold);
        jsonMap.put("threshold", recordedThreshold);
        jsonMap.put("error_rate", errorRate);
        jsonMap.put("error_value", errorValue);
        jsonMap.put("timestamp", timestamp);
        jsonMap.put("actual_max_fill", entry.getMaxFill());
        jsonMap.put("strategy", UlwfStrategy.get().toString());
        new EventBuilder().setEventId(1119).setContextId(201).setTime(AppTime.current()).setMessage(JsonUtil.getGson().toJson(jsonMap)).setIdealThreshold(idealThreshold).setThreshold(recordedThreshold).setErrorRate(errorRate).setErrorValue(errorValue).setMaxFill(entry.getMaxFill()).setTime(timestamp).setInterstitialState(AdManagerInterstitial.getInstance().getInterstitialState()).send();
    }

    // Among the top dailyCap samples at or above the floor, returns the value of the first one at or after timestamp.
    static float findAdjustedThreshold(long timestamp, float minAcceptedFloor, int dailyCap, List<FillSample> samples) {
        // Example: cap 2 with samples 0.5 at 10:00, 0.9 at 08:00 and 0.7 at 14:00; the top two by
        // value are 0.9 and 0.7, and in time order those are 08:00 then 14:00. A timestamp of
        // 09:00 returns 0.7, and 15:00 finds none and returns the floor.
        List<FillSample> aboveFloor = new ArrayList<>();
        for (FillSample s : samples) {
            if (s.getValue() >= minAcceptedFloor) {
                aboveFloor.add(s);
            }
        }
        int size = aboveFloor.size();
        // The cap counts only samples at or above the floor, which is a stricter check than the
        // one made before calling.
        if (size < dailyCap) {
            return minAcceptedFloor;
        }
        Collections.sort(aboveFloor, UlwfThreshold::compareByValueAscending);
        List<FillSample> topK = aboveFloor.subList(size - dailyCap, size);
        // Sorting the subList also reorders those items inside aboveFloor.
        Collections.sort(topK, UlwfThreshold::compareByTimestamp);
        for (FillSample s : topK) {
            if (s.getTimestamp() >= timestamp) {
                return s.getValue();
            }
        }
        return minAcceptedFloor;
    }

    private static int compareByValueAscending(FillSample a, FillSample b) {
        // ascending
        return NumberUtil.compareFloats(a.getValue(), b.getValue());
    }

    private static int compareByTimestamp(FillSample a, FillSample b) {
        // ascending
        return NumberUtil.compareLongs(a.getTimestamp(), b.getTimestamp());
    }

    /**
     * Takes the impressionsLeft-th largest stored threshold, capped by MAX_THRESHOLD_INDEX. With
     * 10 values, index 4 and 2 impressions left, it reads sorted position 8, the second largest.
     */
    private static float computeFromSamples(long refTime, int impressionsLeft, boolean verboseLogging) {
        float[] thresholds = ThresholdHistory.getInstance().getThresholds(refTime);
        // Formatted before sorting, so the logged list keeps the history's original order.
        String thresholdsString = verboseLogging ? formatSamples(thresholds) : null;
        Arrays.sort(thresholds);
        int index = Prefs.getOrDefault(MAX_THRESHOLD_INDEX, 4);
        index = Math.min(index, impressionsLeft);
        index = thresholds.length - index;
        float threshold;
        float calculatedThreshold;
        float minAcceptedFloor = Prefs.get(MIN_FLOOR);
        // With fewer stored values than the chosen rank, for example 1 value and rank 4, the
        // position is -3 and the floor is used without refinement.
        if (index < 0) {
            // not enough samples, fall back to the min accepted floor
            calculatedThreshold = minAcceptedFloor;
            threshold = minAcceptedFloor;
        } else {
            calculatedThreshold = thresholds[index];
            threshold = refineThreshold(calculatedThreshold);
            threshold = threshold < minAcceptedFloor ? minAcceptedFloor : threshold;
        }
        // Read before saving, so the value already stored for refTime is passed along with the new
        // one.
        float storedThreshold = ThresholdHistory.getInstance().getStoredThreshold(refTime);
        ThresholdHistory.getInstance().saveThresholds(refTime, threshold, storedThreshold);
        if (verboseLogging) {
            Map<String, Object> jsonMap = new HashMap<>();
            jsonMap.put("calculated_threshold", ThresholdHistory.round(calculatedThreshold));
            jsonMap.put("adjusted_threshold", ThresholdHistory.round(threshold));
            jsonMap.put("impressions_left_count", impressionsLeft);
            new EventBuilder().setEventId(1117).setContextId(201).setThreshold(threshold).setMessage(JsonUtil.getGson().toJson(jsonMap)).setCalculatedThreshold(calculatedThreshold).setAdjustedThreshold(threshold).setTime(AppTime.current()).setThresholds(thresholdsString).setImpressionsLeft(impressionsLeft).setInterstitialState(AdManagerInterstitial.getInstance().getInterstitialState()).send();
        }
        // Persisted on every call, after the verbose event is sent.
        ThresholdHistory.getInstance().persist();
        return threshold;
    }

    private static String formatSamples(float[] thresholds) {
        float[] raw = new float[thresholds.length];
        for (int i = 0; i < thresholds.length; ++i) {
            raw[i] = ThresholdHistory.round(thresholds[i]);
        }
        return JsonUtil.getGson().toJson(raw);
    }

    /**
     * PERCENT with value 0.1 turns 2.0 into 1.8, and ABSOLUTE with value 0.5 turns 2.0 into 1.5;
     * both are floored at 0.25, and any other type returns the input unchanged.
     */
    static float refineThreshold(float threshold) {
        PredictionRefine type = Prefs.get(REFINE_TYPE);
        float value = Prefs.get(REFINE_VALUE);
        switch (type) {
            case PERCENT: {
                return Math.max(0.25f, threshold * (1 - value));
            }
            case ABSOLUTE: {
                return Math.max(0.25f, threshold - value);
            }
            default: {
                return threshold;
            }
        }
    }

}
