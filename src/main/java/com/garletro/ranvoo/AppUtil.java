/*
 * Two static path helpers: one picks an upgrade file in a directory by its suffix, the other cuts
 * a path down to its file name.
 */
package com.garletro.ranvoo;

import java.io.File;
import java.util.Arrays;

/**
 * File helpers of the upgrade.
 */
public class AppUtil {

    /**
     * The path of the first file (by name) in dir whose name ends with suffix, or null.
     */
    public static String obtainUpdateFilePath(String dir, String suffix) {
        File[] files = new File(dir).listFiles();
        // listFiles gives null when dir is not a directory or can't be read.
        if (files == null) return null;
        // Sorting makes the choice independent of the listing order; File compares by path name.
        Arrays.sort(files);
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(suffix)) {
                return file.getPath();
            }
        }
        return null;
    }

    /**
     * The part of path after its last '/'.
     */
    public static String getFileNameByPath(String path) {
        // A path without '/' comes back whole; "/a/b.zip" gives "b.zip" and a trailing '/' gives
        // "".
        return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
    }
}
