/*
 * Describes one pref: its name, value type, SharedPreferences file, sync flag and tags. The
 * two-argument form uses the private default file with no sync and no tags. Prefs reads the
 * package-private fields directly.
 */
package com.allefen.prefs;

public final class PrefKey<T> {

    private static final String DEFAULT_FILE = "peel_private";

    final String name;
    final Class<T> type;
    final String file;
    final boolean synced;
    final String[] tags;

    public PrefKey(String name, Class<T> type, String file, boolean synced, String[] tags) {
        this.name = name;
        this.type = type;
        this.file = file;
        this.synced = synced;
        this.tags = tags;
    }

    public PrefKey(String name, Class<T> type) {
        this(name, type, DEFAULT_FILE, false, new String[0]);
    }
}
