/*
 * Labels the device Tablet when its smallest screen width is at least 600dp, so exactly 600 counts
 * as Tablet; anything narrower is Phone.
 */
package com.allefen.util;

import android.content.Context;

public final class DeviceUtil {

    public static String getDeviceType(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "Tablet" : "Phone";
    }
}
