package com.galtavia.smartlocker.ble.util;

/**
 * 蓝牙连接状态
 */

public class BleConfig {

    /**
     * Set by the app's connection code while a lock is connected; BleScan drops results then.
     */
    public static boolean isConnected = false;
}
