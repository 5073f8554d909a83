/*
 * Keeps one threshold per clock hour in a map keyed by the hour's start in ms, loaded from a JSON
 * pref on the first getInstance call and written back by persist. saveThreshold stores and
 * persists at once, while saveThresholds keeps the larger of two values in memory only, so a later
 * persist call is needed to keep it. An hour that was never saved reads 0. getThresholds does not
 * use the map: it reads raw fill values for the previous 24 hours from the fill database.
 */
package com.allefen.ads.threshold;

import com.allefen.config.AppContextHolder;
import com.allefen.model.FillSample;
import com.allefen.prefs.PrefKey;
import com.allefen.prefs.Prefs;
import com.allefen.ui.helper.AdFillDatabaseHelper;
import com.allefen.util.TimeUtil;
import com.allefen.util.json.JsonUtil;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The threshold chosen for each clock hour, kept in the prefs as JSON.
 */
public final class ThresholdHistory {

    private static final long HOUR = 3600000L;

    private static final PrefKey<String> HISTORY = new PrefKey<>("ulwfThresholdHistory", String.class);

    private static ThresholdHistory instance;

    private final Map<Long, Float> thresholds;

    private ThresholdHistory(Map<Long, Float> thresholds) {
        this.thresholds = thresholds;
    }

    public static synchronized ThresholdHistory getInstance() {
        if (instance == null) {
            String json = Prefs.get(HISTORY);
            // With no stored pref, Prefs.get gives null and the map starts empty; Gson turns the
            // JSON object keys back into Long hour starts.
            Map<Long, Float> stored = json == null ? null : JsonUtil.getGson().fromJson(json, new TypeToken<HashMap<Long, Float>>() {}.getType());
            instance = new ThresholdHistory(stored == null ? new HashMap<>() : stored);
        }
        return instance;
    }

    static long hourStart(long time) {
        // floorMod keeps negative times in their own hour: -1 gives -1 - 3599999 = -3600000, where
        // the % operator would give -1 - (-1) = 0.
        return time - Math.floorMod(time, HOUR);
    }

    public static float round(float value) {
        // Rounds to two decimals: 1.234 becomes 123.4, Math.round makes that 123, and the result
        // is 1.23.
        return Math.round(value * 100) / 100f;
    }

    public synchronized void saveThreshold(long time, float threshold) {
        thresholds.put(hourStart(time), threshold);
        persist();
    }

    public synchronized void saveThresholds(long time, float threshold, float storedThreshold) {
        // This method does not persist, unlike saveThreshold. The stored value is the larger of
        // the two, so 8 and 6 store 8.
        thresholds.put(hourStart(time), Math.max(threshold, storedThreshold));
    }

    public synchronized float getStoredThreshold(long time) {
        Float threshold = thresholds.get(hourStart(time));
        // An hour never saved reads 0, which UlwStore treats as having no threshold.
        return threshold == null ? 0 : threshold;
    }

    public synchronized void persist() {
        Prefs.put(HISTORY, JsonUtil.getGson().toJson(thresholds));
    }

    /**
     * The values of the fill samples of the 24 hours before time.
     */
    public float[] getThresholds(long time) {
        // The start is exclusive and the end inclusive, so a fill exactly 24 hours before time is
        // left out and a fill at time is kept.
        List<FillSample> samples = AdFillDatabaseHelper.getInstance(AppContextHolder.getContext()).getSamples(TimeUtil.hoursBefore(time, 24), time);
        float[] values = new float[samples.size()];
        for (int i = 0; i < values.length; ++i) {
            values[i] = samples.get(i).getValue();
        }
        return values;
    }
}
