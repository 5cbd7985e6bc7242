/*
 * Retries a receive request until the buffer of the ECELL receive command reports received. On
 * each run, while sender is non-null and received is false, it resends with
 * sendReceiveCommand(false) and reposts itself on the handler 8000 ms later. Once received becomes
 * true, it stops rescheduling.
 */
package com.belvinor.bluetooth.bydmanager;

import android.bluetooth.BluetoothGattService;
import android.os.Handler;

import com.belvinor.bluetooth.BydSender;
import com.belvinor.bluetooth.ECELLReceiveCommand;

public class ReceivePoller implements Runnable {
    private BydSender sender;
    private ECELLReceiveCommand receiveCommand;
    private Handler handler;
    private BluetoothGattService gattService;

    public ReceivePoller(BydSender sender, ECELLReceiveCommand receiveCommand, Handler handler, BluetoothGattService gattService) {
        this.sender = sender;
        this.receiveCommand = receiveCommand;
        this.handler = handler;
        this.gattService = gattService;
    }

    @Override
    public void run() {
        if (sender != null && !receiveCommand.getDataBuffer().received) {
            // 如果接收不成功，继续发出接收指令
            sender.sendReceiveCommand(false);
            handler.postDelayed(this, 8000);
        }
    }
}
