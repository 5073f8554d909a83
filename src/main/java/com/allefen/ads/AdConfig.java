/*
 * Reads the interstitial daily cap and today's impression count from the prefs and derives how
 * many impressions remain today; both read 0 when unset, so no cap means none left.
 */
package com.allefen.ads;

import com.allefen.prefs.PrefKey;
import com.allefen.prefs.Prefs;

public final class AdConfig {

    public static final PrefKey<Integer> DAILY_CAP = new PrefKey<>("interstitialDailyCap", Integer.class, "peel_config", true, new String[]{"amplitudeSynced"});
    public static final PrefKey<Integer> IMPRESSION_COUNT = new PrefKey<>("interstitialImpressionCount", Integer.class);

    private static final AdConfig instance = new AdConfig();

    public static AdConfig getInstance() {
        return instance;
    }

    public static int getDailyCap() {
        return Prefs.get(DAILY_CAP);
    }

    /**
     * The interstitial impressions shown today.
     */
    public int getImpressionCount() {
        return Prefs.get(IMPRESSION_COUNT);
    }

    public int getImpressionsLeft() {
        // Clamped at zero: a cap of 5 with 7 shown gives max(-2, 0) = 0, and a cap of 5 with 4
        // shown gives 1.
        return Math.max(getDailyCap() - getImpressionCount(), 0);
    }
}
