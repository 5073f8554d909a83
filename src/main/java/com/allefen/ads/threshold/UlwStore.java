package com.allefen.ads.threshold;

import android.content.Context;

import com.allefen.model.FillSample;
import com.allefen.ui.helper.AdFillDatabaseHelper;
import com.allefen.util.TimeUtil;

import java.util.List;

/**
 * An hourly view of the fill store and the threshold history.
 */
public final class UlwStore {

    private static UlwStore instance;

    private final AdFillDatabaseHelper db;

    private UlwStore(AdFillDatabaseHelper db) {
        this.db = db;
    }

    public static synchronized UlwStore getInstance(Context context) {
        if (instance == null) {
            instance = new UlwStore(AdFillDatabaseHelper.getInstance(context));
        }
        return instance;
    }

    /**
     * The clock hour holding time, or null when it has neither a threshold nor a fill.
     */
    public UlwEntry getEntry(long time) {
        long start = ThresholdHistory.hourStart(time);
        float threshold = ThresholdHistory.getInstance().getStoredThreshold(start);
        // The window starts at start - 1 because getSamples excludes its lower bound, so a fill
        // right on the hour counts. The window ends at the last ms before the next hour.
        List<FillSample> fills = db.getSamples(start - 1, TimeUtil.hoursAfter(start, 1) - 1);
        // A stored threshold of 0 counts as none.
        if (threshold == 0 && fills.isEmpty()) {
            return null;
        }
        // Stays 0 when the hour has no fill.
        float maxFill = 0;
        for (FillSample fill : fills) {
            maxFill = Math.max(maxFill, fill.getValue());
        }
        return new UlwEntry(threshold, maxFill, !fills.isEmpty());
    }

    public long getStartTime() {
        // Long.MAX_VALUE when there are no fills.
        return db.getFirstTimestamp();
    }
}
