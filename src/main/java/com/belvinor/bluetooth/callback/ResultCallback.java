/*
 * Single-method callback that reports success or failure as one boolean.
 */
package com.belvinor.bluetooth.callback;

public interface ResultCallback {
    void onResult(boolean success);
}
