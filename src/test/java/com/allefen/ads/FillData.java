/*
 * Helpers for the floor tests. reset clears the cached singletons, insert writes a fill row
 * straight into the fill table, and events parses the JSON lines logged under the event tag and
 * keeps those with a given eventid.
 */
package com.allefen.ads;

import com.allefen.ads.threshold.ThresholdHistory;
import com.allefen.ads.threshold.UlwStore;
import com.allefen.config.AppContextHolder;
import com.allefen.insights.kinesis.EventBuilder;
import com.allefen.ui.helper.AdFillDatabaseHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Fills and events for the floor tests. */
public final class FillData {

    public static final long HOUR = 3600000L;

    /** The singletons outlive each test's application under Robolectric: drop them before a test. */
    public static void reset() {
        for (Class<?> type : new Class<?>[]{AdFillDatabaseHelper.class, UlwStore.class, ThresholdHistory.class}) {
            // Each class keeps its singleton in a static field named instance. Setting it to null
            // makes the next getInstance build a new one, so ThresholdHistory reloads from the
            // prefs and the fill helper binds to the current test's Context.
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
    }

    public static void insert(long time, float value) {
        AdFillDatabaseHelper.getInstance(AppContextHolder.getContext()).getWritableDatabase()
                .execSQL("INSERT INTO ad_fills (time, value) VALUES (?, ?)", new Object[]{time, value});
    }

    public static List<JsonObject> events(int eventId) {
        List<JsonObject> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(EventBuilder.TAG)) {
            // Every line logged under the tag must be a JSON object with an eventid, or parsing or
            // getAsInt throws.
            JsonObject event = JsonParser.parseString(item.msg).getAsJsonObject();
            if (event.get("eventid").getAsInt() == eventId) {
                events.add(event);
            }
        }
        return events;
    }
}
