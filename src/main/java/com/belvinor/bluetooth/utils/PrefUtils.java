/*
 * Stores and reads string values in private SharedPreferences files named by the caller. Writes
 * use apply, which returns before the disk write, but reads made afterwards see the new value at
 * once.
 */
package com.belvinor.bluetooth.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values in SharedPreferences, one preferences file per name (the library uses "USER").
 */
public class PrefUtils {

    public static void putValue(Context context, String file, String key, String value) {
        // apply gives no result, so a failed disk write is not reported to the caller.
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * Never null: a missing key reads as an empty string, so callers may call toString() on it.
     */
    public static Object getValue(Context context, String file, String key) {
        return getValueOrDefault(context, file, key, "");
    }

    public static Object getValueOrDefault(Context context, String file, String key, String def) {
        SharedPreferences prefs = context.getSharedPreferences(file, Context.MODE_PRIVATE);
        // getString throws ClassCastException if the key holds a value that isn't a string.
        return prefs.getString(key, def);
    }
}
