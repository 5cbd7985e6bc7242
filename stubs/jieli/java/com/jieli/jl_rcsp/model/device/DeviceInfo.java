// Stand-in for the JieLi watch SDK's DeviceInfo: written from its callers in MainActivity; not the vendor's code.
package com.jieli.jl_rcsp.model.device;

/**
 * What the linked watch reports about itself.
 */
public class DeviceInfo {
    private final boolean mandatoryUpgrade;
    private final int expandMode;

    public DeviceInfo(boolean mandatoryUpgrade, int expandMode) {
        this.mandatoryUpgrade = mandatoryUpgrade;
        this.expandMode = expandMode;
    }

    /** True when the watch waits for an upgrade before it runs normally. */
    public boolean isMandatoryUpgrade() {
        return mandatoryUpgrade;
    }

    /** 1 when the watch is in resource update mode. */
    public int getExpandMode() {
        return expandMode;
    }
}
