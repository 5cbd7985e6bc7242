/*
 * Singleton around four native methods that return strings; the static initializer loads the
 * native library, so the first use of the class triggers the load.
 */
package com.belvinor.bluetooth;

/**
 * The firmware package's file paths and field names, kept in the native library "ecelljni",
 * which ships with the app's native build and not with this source. Without it the first
 * getInstance() fails with UnsatisfiedLinkError.
 */
public class ECELLLoadJNICommand {
    private static ECELLLoadJNICommand instance;

    static {
        // Runs once, when the class is initialized; if it throws, later uses of the class fail
        // with NoClassDefFoundError.
        System.loadLibrary("ecelljni");
    }

    public static synchronized ECELLLoadJNICommand getInstance() {
        if (instance == null) {
            instance = new ECELLLoadJNICommand();
        }
        return instance;
    }

    public native String getDFUCommand();

    public native String getDFUVersion();

    public native String getDFUData();

    public native String getFlashData();
}
