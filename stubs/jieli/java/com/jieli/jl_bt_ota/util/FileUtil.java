// Stand-in for the JieLi OTA SDK's FileUtil: written from its callers in MainActivity; not the vendor's code.
package com.jieli.jl_bt_ota.util;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtil {

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }
}
