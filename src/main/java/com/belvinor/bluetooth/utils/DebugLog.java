/*
 * Routes the library's logging through one place: log writes at INFO level and debug at DEBUG
 * level.
 */
package com.belvinor.bluetooth.utils;

import android.util.Log;

/**
 * Library log output: log() for state changes, debug() for per-record parsing detail.
 */
public class DebugLog {
    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
