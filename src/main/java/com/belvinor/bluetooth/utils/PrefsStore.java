package com.belvinor.bluetooth.utils;

/**
 * Type of BluetoothHelper's prefs field; the helper keeps its values through PrefUtils.
 */
public class PrefsStore {
}
