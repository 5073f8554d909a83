/*
 * Robolectric tests of the fill predictor's hourly history, direct threshold prediction, the
 * once-a-day report event and the layout of the model input. Each test starts from cleared
 * singletons. The prediction tests use a helper that writes nine days of hourly fills and selects
 * the neural strategy with a 10 percent refine and a 0.5 minimum floor.
 */
package com.allefen.ads.predictor;

import static com.allefen.ads.FillData.HOUR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.allefen.ads.AdConfig;
import com.allefen.ads.FillData;
import com.allefen.ads.threshold.PredictionRefine;
import com.allefen.ads.threshold.UlwfStrategy;
import com.allefen.ads.threshold.UlwfThreshold;
import com.allefen.config.AppContextHolder;
import com.allefen.config.ConfigKeys;
import com.allefen.prefs.Prefs;
import com.allefen.util.TimeUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FillPredictorTest {

    @Before
    public void setUp() {
        FillData.reset();
    }

    @Test
    public void hourlyHistoryMarksHoursBeforeTheFirstFill() {
        // Rounds 1700000000000 down to a whole hour so that each fill falls at a known offset
        // within its hour.
        long hour = 1700000000000L / HOUR * HOUR;
        // Ten minutes into the hour two hours back; the next two fills are at ten and twenty past
        // the current hour.
        FillData.insert(hour - 2 * HOUR + HOUR / 6, 1f);
        FillData.insert(hour + HOUR / 6, 3f);
        FillData.insert(hour + HOUR / 3, 2f);
        // Half past the hour, so both fills in the current hour are at or before time.
        long time = hour + HOUR / 2;
        float[] thresholds = FillPredictor.getHourlyThresholds(time, 1);
        assertEquals(24, thresholds.length);
        // Index 0 is time's own hour, whose max fill is 3. Index 1 is the empty hour before it,
        // index 2 holds the fill of 1, and index 3 is before the first fill and reads 0 here.
        assertArrayEquals(new float[]{3, 0, 1, 0}, Arrays.copyOf(thresholds, 4), 0);
        // The floor variant marks hours before the first fill with -2, while the empty hour after
        // it stays 0.
        assertArrayEquals(new float[]{3, 0, 1, -2, -2}, Arrays.copyOf(FillPredictor.getHourlyThresholdsWithFloor(time, 1), 5), 0);
        int[] counts = FillPredictor.getHourlyFillCounts(time, 1);
        // The counts are 2 fills, then 0, then 1, with -1 marking hours before the first fill.
        assertArrayEquals(new int[]{2, 0, 1, -1}, Arrays.copyOf(counts, 4));
        // The last of the 24 slots, 23 hours back, is also before the first fill.
        assertEquals(-1, counts[23]);
    }

    /** Two fills of 2.0 in every hour of the last 9 days, and the neural strategy. */
    private static long setUpPrediction() {
        long now = System.currentTimeMillis();
        // 216 hours is nine days, ending with the hour just before the current one.
        for (long hour = now / HOUR * HOUR - 216 * HOUR; hour < now / HOUR * HOUR; hour += HOUR) {
            // Fills at ten and forty minutes past each hour, so every hour has a max fill of 2 and
            // a count of 2.
            FillData.insert(hour + HOUR / 6, 2f);
            FillData.insert(hour + HOUR * 2 / 3, 2f);
        }
        Prefs.put(ConfigKeys.ENABLE_ULWF_THRESHOLD, true);
        Prefs.put(UlwfThreshold.STRATEGY, UlwfStrategy.NN_T3DV5C);
        Prefs.put(UlwfThreshold.REFINE_TYPE, PredictionRefine.PERCENT);
        Prefs.put(UlwfThreshold.REFINE_VALUE, 0.1f);
        Prefs.put(UlwfThreshold.MIN_FLOOR, 0.5f);
        return now;
    }

    @Test
    public void directPredictionRunsTheModel() {
        long now = setUpPrediction();
        // The placeholder model gives the mean hourly max fill, 2, less 10 percent.
        assertEquals(1.8f, UlwfThreshold.computeThreshold(now, 3, true), 1e-4);
        // The 1117 event logs the value before refining, 2, and the impressions-left figure passed
        // in, 3.
        JsonObject event = FillData.events(1117).get(0);
        assertEquals(2f, event.get("calculated_threshold").getAsFloat(), 1e-4);
        assertEquals(3, event.get("impressions_left").getAsInt());

        // The model's day penalty is fed the impressions left today, not those shown.
        Prefs.put(AdConfig.DAILY_CAP, 5);
        // A cap of 5 less 4 shown leaves 1.
        Prefs.put(AdConfig.IMPRESSION_COUNT, 4);
        assertEquals(1, UlwfStrategy.getPredictor().buildFeatures(now).getImpressionsLeft());
    }

    @Test
    public void dailyReportComparesYesterdaysHoursOnceADay() {
        long now = setUpPrediction();
        // Noon of the previous local day: startOfDay of 24 hours earlier, plus 12 hours.
        long yesterdayNoon = TimeUtil.hoursAfter(TimeUtil.startOfDay(now - 86400000L), 12);
        UlwfThreshold.computeThreshold(yesterdayNoon, 3, false);
        assertEquals(0, FillData.events(1119).size());  // no daily cap set

        Prefs.put(AdConfig.DAILY_CAP, 5);
        // Called twice to check that the 1119 event is logged only once for that day.
        UlwfThreshold.computeThreshold(yesterdayNoon, 3, false);
        UlwfThreshold.computeThreshold(yesterdayNoon, 3, false);
        List<JsonObject> events = FillData.events(1119);
        assertEquals(1, events.size());
        // Each hour's max fill of 2 is the ideal value, set against the 1.8 after refining.
        assertEquals(2f, events.get(0).get("ideal_threshold").getAsFloat(), 1e-4);
        assertEquals(1.8f, events.get(0).get("threshold").getAsFloat(), 1e-4);
        assertEquals(yesterdayNoon, events.get(0).get("time").getAsLong());
        // The message field holds its own JSON object as a string, so it is parsed a second time.
        JsonObject message = JsonParser.parseString(events.get(0).get("message").getAsString()).getAsJsonObject();
        assertEquals(2f, message.get("ideal_threshold").getAsFloat(), 1e-4);
    }

    @Test
    public void modelInputLayout() {
        // 168 hourly slots; slots 48 to 143, such as the 9 set at index 48, are expected to be
        // left out of the input.
        float[] values = new float[168];
        values[0] = -2;
        values[2] = 0.03f;
        values[3] = 1.5f;
        values[144] = 4f;
        values[48] = 9f;  // outside the window
        int[] counts = new int[168];
        counts[0] = -1;
        counts[1] = 3;
        counts[144] = 2;
        FillPredictor.Features features = new FillPredictor.Features(values, 4, 13, 0, new float[0], counts, new int[0], 2);
        float[] input = NeuralFillPredictor.getInstance(AppContextHolder.getContext()).toModelInput(features);
        // 291 = 2 leading values + four blocks of 72 + 1 penalty slot.
        assertEquals(291, input.length);
        // The input starts with 13 and then 4, the third and second constructor arguments. Next
        // come values 0 to 47, with the -2 mark turned into 0.
        assertArrayEquals(new float[]{13, 4, 0, 0, 0.03f, 1.5f}, Arrays.copyOf(input, 6), 0);
        // Values 144 to 167 follow in slots 50 to 73, so value 144 lands at slot 50.
        assertEquals(4f, input[2 + 48], 0);
        assertEquals(0f, input[2 + 47], 0);
        // labels: before the store, no fill, under 0.05, a fill
        assertArrayEquals(new float[]{0, 2, 3, 1}, Arrays.copyOfRange(input, 74, 78), 0);
        // The counts block starts at slot 146: -1 becomes 0, 3 stays 3, and the count of 2 at
        // index 144 lands at slot 146 + 48.
        assertArrayEquals(new float[]{0, 3, 0}, Arrays.copyOfRange(input, 146, 149), 0);
        assertEquals(2f, input[146 + 48], 0);
        // The third block, from slot 218, gives 0, 1 and 1 for the first three hours.
        assertArrayEquals(new float[]{0, 1, 1}, Arrays.copyOfRange(input, 218, 221), 0);
        // penalty: 5 less the 2 impressions left
        assertEquals(3f, input[290], 0);
    }
}
