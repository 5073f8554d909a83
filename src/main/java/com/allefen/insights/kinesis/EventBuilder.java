/*
 * Collects event fields under fixed JSON names and logs them as one JSON line under TAG. Each
 * setter returns the builder so calls can be chained. Setting a field again overwrites its value
 * but keeps its first position. The tests read these lines back by tag and filter them on eventid.
 */
package com.allefen.insights.kinesis;

import android.util.Log;

import com.allefen.util.json.JsonUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds an insights event. The insights stream is not reachable here: send() writes the event as
 * one JSON line to the Android log under {@link #TAG}, which stands in for the stream.
 */
public class EventBuilder {

    public static final String TAG = "InsightsEvent";

    /**
     * A LinkedHashMap keeps the fields in the order they were first set, and the JSON lists them
     * in that order.
     */
    private final Map<String, Object> fields = new LinkedHashMap<>();

    private EventBuilder set(String name, Object value) {
        fields.put(name, value);
        return this;
    }

    public EventBuilder setEventId(int eventId) {
        return set("eventid", eventId);
    }

    public EventBuilder setContextId(int contextId) {
        return set("contextid", contextId);
    }

    public EventBuilder setThreshold(float threshold) {
        return set("threshold", threshold);
    }

    public EventBuilder setMessage(String message) {
        return set("message", message);
    }

    public EventBuilder setCalculatedThreshold(float threshold) {
        return set("calculated_threshold", threshold);
    }

    public EventBuilder setAdjustedThreshold(float threshold) {
        return set("adjusted_threshold", threshold);
    }

    public EventBuilder setIdealThreshold(float threshold) {
        return set("ideal_threshold", threshold);
    }

    public EventBuilder setTime(long time) {
        return set("time", time);
    }

    public EventBuilder setImpressionsLeft(int impressionsLeft) {
        return set("impressions_left", impressionsLeft);
    }

    public EventBuilder setInterstitialState(String state) {
        return set("interstitial_state", state);
    }

    public EventBuilder setErrorRate(float errorRate) {
        return set("error_rate", errorRate);
    }

    public EventBuilder setErrorValue(float errorValue) {
        return set("error_value", errorValue);
    }

    public EventBuilder setMaxFill(float maxFill) {
        return set("max_fill", maxFill);
    }

    public EventBuilder setThresholds(String thresholds) {
        return set("thresholds", thresholds);
    }

    public void send() {
        // The shared Gson writes NaN and Infinity instead of throwing on them. Each call logs the
        // current fields, so sending twice logs two lines.
        Log.i(TAG, JsonUtil.getGson().toJson(fields));
    }
}
