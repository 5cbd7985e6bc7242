// Stand-in for the JieLi OTA SDK's IUpgradeCallback: written from its callers in MainActivity; not the vendor's code.
package com.jieli.jl_bt_ota.interfaces;

import com.jieli.jl_bt_ota.model.base.BaseError;

/**
 * Hears one firmware upgrade: its start, progress, a restart of the watch that needs a new link,
 * and how it ended.
 */
public interface IUpgradeCallback {

    void onStartOTA();

    /** The watch restarts under address; the upgrade goes on once a link to it is up. */
    void onNeedReconnect(String address, boolean isNewReconnectWay);

    /** type 0 is the firmware upgrade; progress in percent. */
    void onProgress(int type, float progress);

    void onStopOTA();

    void onCancelOTA();

    void onError(BaseError error);
}
