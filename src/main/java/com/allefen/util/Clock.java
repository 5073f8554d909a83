/*
 * Wall-clock source: now returns System.currentTimeMillis, and AppTime reads it through the single
 * instance.
 */
package com.allefen.util;

public class Clock {

    private static final Clock instance = new Clock();

    public static Clock getInstance() {
        return instance;
    }

    public long now() {
        return System.currentTimeMillis();
    }
}
