/*
 * Pref key that turns the threshold computation on; when it is off, the tests expect a threshold
 * of 0.
 */
package com.allefen.config;

import com.allefen.prefs.PrefKey;

public final class ConfigKeys {

    public static final PrefKey<Boolean> ENABLE_ULWF_THRESHOLD = new PrefKey<>("enableUlwfThreshold", Boolean.class, "peel_config", true, new String[]{"amplitudeSynced"});
}
