// Stand-in for the JieLi connect SDK's JL_Log: written from its callers in MainActivity; not the vendor's code.
package com.jieli.bluetooth_connect.util;

import android.util.Log;

/**
 * Logging, passed on to android.util.Log.
 */
public class JL_Log {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
