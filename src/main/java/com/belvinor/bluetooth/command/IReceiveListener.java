/*
 * Single-method callback, so a lambda can implement it; the varargs data may be empty.
 */
package com.belvinor.bluetooth.command;

/**
 * Receives each parsed watch reply: the packet's key byte, whether it is a success reply, and the
 * values BluetoothReceiveManager read from it.
 */
public interface IReceiveListener {
    void onReceive(byte key, boolean response, Object... data);
}
