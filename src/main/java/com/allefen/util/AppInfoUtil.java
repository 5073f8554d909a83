/*
 * Returns the package name from the held application Context, which must be set first.
 */
package com.allefen.util;

import com.allefen.config.AppContextHolder;

public final class AppInfoUtil {

    public static String getPackageName() {
        return AppContextHolder.getContext().getPackageName();
    }
}
