package com.allefen.ui.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.allefen.model.FillRecord;
import com.allefen.model.FillSample;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad fills recorded by the ad code: one row per fill, its time in ms and its value.
 */
public class AdFillDatabaseHelper extends SQLiteOpenHelper {

    private static AdFillDatabaseHelper instance;

    public static synchronized AdFillDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context, so the singleton never keeps an Activity alive.
            instance = new AdFillDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private AdFillDatabaseHelper(Context context) {
        // Version 1 with an empty onUpgrade. Raising the version leaves the existing table
        // unchanged.
        super(context, "ad_fills.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE ad_fills (time INTEGER NOT NULL, value REAL NOT NULL)");
        // The index serves the time range queries in getSamples and the MIN in getFirstTimestamp.
        db.execSQL("CREATE INDEX ad_fills_time ON ad_fills (time)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The earliest fill time; with no fills, a time after every hour, so that all hours read as "no data".
     */
    public long getFirstTimestamp() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT MIN(time) FROM ad_fills", null)) {
            // MIN over an empty table still returns one row, holding NULL, so the isNull check is
            // needed.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : Long.MAX_VALUE;
        }
    }

    public List<FillRecord> getFills(long start, long end) {
        // A List<FillSample> is not a List<FillRecord>, so the samples are copied into a new list.
        return new ArrayList<>(getSamples(start, end));
    }

    /**
     * The fills with start < time <= end, oldest first.
     */
    public List<FillSample> getSamples(long start, long end) {
        List<FillSample> samples = new ArrayList<>();
        // The bounds are bound as text. The INTEGER affinity of the time column turns them into
        // numbers for the comparison.
        String[] args = {String.valueOf(start), String.valueOf(end)};
        // The lower bound is excluded and the upper one included, so windows that meet at a bound
        // never share a fill.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT time, value FROM ad_fills WHERE time > ? AND time <= ? ORDER BY time", args)) {
            while (cursor.moveToNext()) {
                samples.add(new FillSample(cursor.getLong(0), cursor.getFloat(1)));
            }
        }
        return samples;
    }
}
