/*
 * Four constants, plus an ALL set that holds every constant.
 */
package com.facebook.ads;

import java.util.EnumSet;

public enum h {
    NONE,
    ICON,
    IMAGE,
    VIDEO;

    public static final EnumSet<h> ALL = EnumSet.allOf(h.class);
}
