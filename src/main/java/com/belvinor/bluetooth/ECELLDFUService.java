/*
 * Tells the Nordic DfuBaseService which activity its notification opens: the package's launcher
 * activity, looked up by class name on every call.
 */
package com.belvinor.bluetooth;

import android.app.Activity;
import android.content.Intent;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The Nordic DFU service that BluetoothHelper.startDfu starts; its notification opens the app's
 * launcher activity.
 */
public class ECELLDFUService extends DfuBaseService {

    @Override
    @SuppressWarnings("unchecked")
    protected Class<? extends Activity> getNotificationTarget() {
        // getLaunchIntentForPackage gives null when the package has no launcher activity.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null && launch.getComponent() != null) {
            try {
                return (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        // A missing launch intent, a launch intent without a component, or a class that can't be
        // loaded all fall back to Activity.class.
        return Activity.class;
    }
}
