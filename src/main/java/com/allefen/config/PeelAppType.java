/*
 * The app variants that AppConfig.init records.
 */
package com.allefen.config;

public enum PeelAppType {
    PSR,
    SSR_S4,
    SSR,
    SSR_TAB
}
