package com.allefen.ui.helper;

/**
 * Stand-in for the interstitial ad manager: no ad SDK runs in this project, so it only holds the
 * interstitial state that the floor events report, which stays idle.
 */
public final class AdManagerInterstitial {

    private static final AdManagerInterstitial instance = new AdManagerInterstitial();

    /**
     * Always "IDLE"; nothing here changes it.
     */
    private final String interstitialState = "IDLE";

    public static AdManagerInterstitial getInstance() {
        return instance;
    }

    public String getInterstitialState() {
        return interstitialState;
    }
}
