/*
 * Carries one snapshot of an upgrade: its state, type, stop result, progress, error, and the file
 * index, total and info. Each field is set through a setter that returns the same object, and only
 * state is read back here.
 */
package com.garletro.ranvoo;

import com.jieli.jl_bt_ota.model.base.BaseError;

/**
 * The state of an upgrade as MainActivity records it. Every setter returns this, so updates chain.
 */
public class OtaState {
    private int state;
    private int otaType;
    private int stopResult;
    private float otaProgress;
    private BaseError error;
    private int otaTotal;
    private int otaIndex;
    private String otaFileInfo;

    public int getState() {
        return state;
    }

    public OtaState setState(int state) {
        this.state = state;
        return this;
    }

    public OtaState setOtaType(int otaType) {
        this.otaType = otaType;
        return this;
    }

    public OtaState setStopResult(int stopResult) {
        this.stopResult = stopResult;
        return this;
    }

    /**
     * No setter checks its value, so a progress above 100 or a null error is kept as given.
     */
    public OtaState setOtaProgress(float otaProgress) {
        this.otaProgress = otaProgress;
        return this;
    }

    public OtaState setError(BaseError error) {
        this.error = error;
        return this;
    }

    public OtaState setOtaTotal(int otaTotal) {
        this.otaTotal = otaTotal;
        return this;
    }

    public OtaState setOtaIndex(int otaIndex) {
        this.otaIndex = otaIndex;
        return this;
    }

    public OtaState setOtaFileInfo(String otaFileInfo) {
        this.otaFileInfo = otaFileInfo;
        return this;
    }
}
