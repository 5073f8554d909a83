/*
 * Holds an authority string that stays null until setAuthority runs; getAuthority returns the last
 * value set.
 */
package com.allefen.provider;

public class ShowsProvider {

    private static String authority;

    public static String getAuthority() {
        return authority;
    }

    public static void setAuthority(String newAuthority) {
        authority = newAuthority;
    }
}
