/*
 * Typed get and put over SharedPreferences, opening the file each key names through the
 * application Context. get chooses a getter from the key's declared type, while put chooses a
 * setter from the runtime type of the value. Enums are stored as their constant name and read back
 * through Enum.valueOf. Writes use apply, so later reads in the process see them at once while the
 * disk write happens asynchronously.
 */
package com.allefen.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.allefen.config.AppContextHolder;

public final class Prefs {

    private static SharedPreferences file(PrefKey<?> key) {
        // Needs AppContextHolder.setContext to have run first; MODE_PRIVATE keeps the file to this
        // app.
        return AppContextHolder.getContext().getSharedPreferences(key.file, Context.MODE_PRIVATE);
    }

    /**
     * The stored value, else what SharedPreferences gives for a missing key: false, 0, or null for String and enums.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> T get(PrefKey<T> key) {
        SharedPreferences prefs = file(key);
        Class<T> type = key.type;
        if (type == Boolean.class) {
            return (T) Boolean.valueOf(prefs.getBoolean(key.name, false));
        } else if (type == Integer.class) {
            return (T) Integer.valueOf(prefs.getInt(key.name, 0));
        } else if (type == Long.class) {
            return (T) Long.valueOf(prefs.getLong(key.name, 0L));
        } else if (type == Float.class) {
            return (T) Float.valueOf(prefs.getFloat(key.name, 0f));
        }
        String value = prefs.getString(key.name, null);
        if (type.isEnum() && value != null) {
            // A stored name with no matching constant makes Enum.valueOf throw
            // IllegalArgumentException.
            return (T) Enum.valueOf((Class) type, value);
        }
        return type.cast(value);
    }

    public static <T> T getOrDefault(PrefKey<T> key, T defaultValue) {
        // A stored value wins even when it equals the missing-key default: a stored 0 is returned
        // in place of defaultValue.
        return contains(key) ? get(key) : defaultValue;
    }

    public static boolean contains(PrefKey<?> key) {
        return file(key).contains(key.name);
    }

    public static <T> void put(PrefKey<T> key, T value) {
        SharedPreferences.Editor editor = file(key).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key.name, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key.name, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key.name, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key.name, (Float) value);
        } else if (value instanceof Enum) {
            editor.putString(key.name, ((Enum<?>) value).name());
        } else {
            // Any other type is cast to String here, so a value of some other class throws
            // ClassCastException.
            editor.putString(key.name, (String) value);
        }
        editor.apply();
    }
}
