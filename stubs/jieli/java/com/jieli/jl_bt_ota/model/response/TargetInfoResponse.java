// Stand-in for the JieLi OTA SDK's TargetInfoResponse: written from its callers in MainActivity; not the vendor's code.
package com.jieli.jl_bt_ota.model.response;

/**
 * What the linked watch reports about its firmware upgrade.
 */
public class TargetInfoResponse {
    private final boolean supportDoubleBackup;

    public TargetInfoResponse(boolean supportDoubleBackup) {
        this.supportDoubleBackup = supportDoubleBackup;
    }

    /** True when the watch keeps its old firmware while the new one is written. */
    public boolean isSupportDoubleBackup() {
        return supportDoubleBackup;
    }
}
