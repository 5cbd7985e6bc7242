/*
 * Reads a whole file as UTF-8 text and decodes Base64 text to bytes; nothing is cached.
 */
package com.belvinor.bluetooth.utils;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads the firmware package files whose paths ECELLLoadJNICommand gives.
 */
public class FileUtils {

    public static String readString(String path) throws IOException {
        // The whole file is read into memory; a missing or unreadable file throws IOException to
        // the caller.
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The package's data fields are Base64 text.
     */
    public static byte[] decodeBytes(String data) {
        // Android's Base64.decode throws IllegalArgumentException on malformed input.
        return Base64.decode(data, Base64.DEFAULT);
    }
}
