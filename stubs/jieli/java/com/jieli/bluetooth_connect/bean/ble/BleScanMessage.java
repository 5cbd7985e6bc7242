// Stand-in for the JieLi connect SDK's BleScanMessage: written from its callers in MainActivity; not the vendor's code.
package com.jieli.bluetooth_connect.bean.ble;

/**
 * What a scan found besides the device. No caller reads anything from it, so it carries nothing.
 */
public class BleScanMessage {
}
