// Stand-in for the JieLi watch SDK's OnUpdateResourceCallback: written from its callers in MainActivity; not the vendor's code.
package com.jieli.jl_rcsp.interfaces.watch;

/**
 * Hears one resource update: the package's file count, each file's progress, and the end.
 */
public interface OnUpdateResourceCallback {

    void onStart(String path, int fileCount);

    void onProgress(int index, String path, float progress);

    /**
     * firmwarePath is null when the update is done, or the firmware file of the package that
     * must still be flashed.
     */
    void onStop(String firmwarePath);

    void onError(int code, String message);
}
