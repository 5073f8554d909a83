/*
 * Robolectric tests of UlwfThreshold's computed, refined and adjusted thresholds. Each test starts
 * from cleared singletons with the computation on, a 0.5 minimum floor and an absolute refine of
 * 1, so a computed value v is expected back as v - 1 unless a bound applies. Fills are inserted at
 * fixed hour offsets from REF_TIME.
 */
package com.allefen.ads.threshold;

import static com.allefen.ads.FillData.HOUR;
import static org.junit.Assert.assertEquals;

import com.allefen.ads.FillData;
import com.allefen.config.ConfigKeys;
import com.allefen.model.FillSample;
import com.allefen.prefs.Prefs;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UlwfThresholdTest {

    /**
     * Half past a whole hour, so REF_TIME - i * HOUR falls mid-hour in each earlier hour.
     */
    private static final long REF_TIME = 1700000000000L / HOUR * HOUR + HOUR / 2;

    @Before
    public void setUp() {
        FillData.reset();
        Prefs.put(ConfigKeys.ENABLE_ULWF_THRESHOLD, true);
        Prefs.put(UlwfThreshold.MIN_FLOOR, 0.5f);
        Prefs.put(UlwfThreshold.REFINE_TYPE, PredictionRefine.ABSOLUTE);
        Prefs.put(UlwfThreshold.REFINE_VALUE, 1f);
    }

    @Test
    public void sampleStrategyPicksKthHighestAndPersistsIt() {
        // Fill value i at i hours back for i = 1 to 10.
        for (int i = 1; i <= 10; ++i) {
            FillData.insert(REF_TIME - i * HOUR, i);
        }
        // The 20 is 25 hours back, and the expected 7 shows that it is left out.
        FillData.insert(REF_TIME - 25 * HOUR, 20f);
        // 4th highest of 1..10 is 7, less 1 absolute.
        assertEquals(6f, UlwfThreshold.computeThreshold(REF_TIME, 10, true), 1e-6);
        // The 1117 event keeps both the value before refining, 7, and after it, 6.
        JsonObject event = FillData.events(1117).get(0);
        assertEquals(7f, event.get("calculated_threshold").getAsFloat(), 1e-6);
        assertEquals(6f, event.get("adjusted_threshold").getAsFloat(), 1e-6);
        // Dropping the singletons forces ThresholdHistory to reload from the prefs, which shows
        // that 6 was persisted.
        FillData.reset();
        assertEquals(6f, ThresholdHistory.getInstance().getStoredThreshold(REF_TIME), 1e-6);

        // Two impressions left: 2nd highest, 9 less 1, capped by the max floor.
        Prefs.put(UlwfThreshold.MAX_FLOOR, 5f);
        assertEquals(5f, UlwfThreshold.computeThreshold(REF_TIME, 2, false), 1e-6);
        // The history holds the uncapped 9 - 1 = 8, not the 5 that was returned.
        assertEquals(8f, ThresholdHistory.getInstance().getStoredThreshold(REF_TIME), 1e-6);
    }

    @Test
    public void tooFewSamplesGiveTheMinFloor() {
        FillData.insert(REF_TIME - HOUR, 3f);
        // One fill is too few for ten impressions, so the 0.5 minimum floor comes back.
        assertEquals(0.5f, UlwfThreshold.computeThreshold(REF_TIME, 10, false), 1e-6);
    }

    @Test
    public void fixedRules() {
        FillData.insert(REF_TIME - 2 * HOUR, 3f);
        // Twenty past the same hour as the 3, so that hour's max fill stays 3: (3 + 1.8) / 24 =
        // 0.2.
        FillData.insert(REF_TIME - 2 * HOUR - HOUR / 6, 1f);
        FillData.insert(REF_TIME - 5 * HOUR, 1.8f);
        Prefs.put(UlwfThreshold.STRATEGY, UlwfStrategy.WTPV0);
        // Average of the hourly max fills 3 and 1.8 over 24 hours.
        assertEquals(0.2f, UlwfThreshold.computeThreshold(REF_TIME, 10, false), 1e-6);
        Prefs.put(UlwfThreshold.STRATEGY, UlwfStrategy.WTPV2);
        // With this data, WTPV2 gives exactly 0.
        assertEquals(0f, UlwfThreshold.computeThreshold(REF_TIME, 10, false), 0);
        Prefs.put(UlwfThreshold.STRATEGY, UlwfStrategy.K5);
        Prefs.put(ConfigKeys.ENABLE_ULWF_THRESHOLD, false);
        // With the switch off, the result is 0 even though K5 is selected.
        assertEquals(0f, UlwfThreshold.computeThreshold(REF_TIME, 10, false), 0);
    }

    @Test
    public void refineModes() {
        // Absolute refine: 2 - 1 = 1, and 1.1 - 1 = 0.1 is raised to 0.25.
        assertEquals(1f, UlwfThreshold.refineThreshold(2f), 1e-6);
        assertEquals(0.25f, UlwfThreshold.refineThreshold(1.1f), 1e-6);
        Prefs.put(UlwfThreshold.REFINE_TYPE, PredictionRefine.PERCENT);
        Prefs.put(UlwfThreshold.REFINE_VALUE, 0.2f);
        // Percent refine: 2 less 20 percent is 1.6, and 0.3 less 20 percent is 0.24, which is
        // raised to 0.25.
        assertEquals(1.6f, UlwfThreshold.refineThreshold(2f), 1e-6);
        assertEquals(0.25f, UlwfThreshold.refineThreshold(0.3f), 1e-6);
        Prefs.put(UlwfThreshold.REFINE_TYPE, PredictionRefine.NONE);
        // NONE returns 0.1 unchanged, even though it is under 0.25.
        assertEquals(0.1f, UlwfThreshold.refineThreshold(0.1f), 1e-6);
    }

    @Test
    public void adjustedThresholdIsFirstTopSampleFromTheHour() {
        List<FillSample> samples = Arrays.asList(new FillSample(100, 0.4f), new FillSample(200, 3f),
                new FillSample(300, 1f), new FillSample(400, 2f), new FillSample(500, 5f));
        // Top 3 at or above the floor are 3 (200), 2 (400) and 5 (500).
        assertEquals(2f, UlwfThreshold.findAdjustedThreshold(300, 0.5f, 3, samples), 1e-6);
        // No top sample is at or after 600, so the 0.5 floor is returned.
        assertEquals(0.5f, UlwfThreshold.findAdjustedThreshold(600, 0.5f, 3, samples), 1e-6);
        // Only four samples reach the floor.
        assertEquals(0.5f, UlwfThreshold.findAdjustedThreshold(100, 0.5f, 5, samples), 1e-6);
    }
}
