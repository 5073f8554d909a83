/*
 * Returns the current time in ms, read through the shared Clock instance.
 */
package com.allefen.util;

public final class AppTime {

    public static long current() {
        return Clock.getInstance().now();
    }
}
