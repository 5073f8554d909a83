/*
 * Hour arithmetic on ms timestamps, and calendar fields read in the device's default time zone.
 */
package com.allefen.util;

import java.util.Calendar;

public final class TimeUtil {

    private static final long HOUR = 3600000L;

    public static long hoursBefore(long time, int hours) {
        // hours is widened to long when multiplied by HOUR, so a large count does not overflow
        // int; a negative count moves the time forward.
        return time - hours * HOUR;
    }

    public static long hoursAfter(long time, int hours) {
        return time + hours * HOUR;
    }

    public static long startOfDay(long time) {
        Calendar calendar = calendar(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Returns 0 to 23 in local time.
     */
    public static int getHour(long time) {
        return calendar(time).get(Calendar.HOUR_OF_DAY);
    }

    public static int getDay(long time) {
        // Calendar's DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
        return calendar(time).get(Calendar.DAY_OF_WEEK);
    }

    private static Calendar calendar(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar;
    }
}
