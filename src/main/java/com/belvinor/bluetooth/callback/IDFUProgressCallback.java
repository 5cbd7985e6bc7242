/*
 * App-facing copy of the twelve methods that DfuCallbackForwarder overrides from
 * DfuProgressListener, with the same parameters, so each event can be relayed unchanged.
 */
package com.belvinor.bluetooth.callback;

public interface IDFUProgressCallback {
    void onDeviceConnecting(final String deviceAddress);

    void onDeviceConnected(final String deviceAddress);

    void onDfuProcessStarting(final String deviceAddress);

    void onDfuProcessStarted(final String deviceAddress);

    void onEnablingDfuMode(final String deviceAddress);

    void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal);

    void onFirmwareValidating(final String deviceAddress);

    void onDeviceDisconnecting(final String deviceAddress);

    void onDeviceDisconnected(final String deviceAddress);

    void onDfuCompleted(final String deviceAddress);

    void onDfuAborted(final String deviceAddress);

    /**
     * error and errorType arrive as raw integer codes, unmapped, together with the message text.
     */
    void onError(final String deviceAddress, final int error, final int errorType, final String message);
}
