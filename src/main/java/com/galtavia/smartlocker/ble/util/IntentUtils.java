/*
 * Holds one process-wide static switch between filtered and legacy scanning. It defaults to
 * filtered, and the tests reset it after changing it.
 */
package com.galtavia.smartlocker.ble.util;

/**
 * 扫描方式设置
 */

public class IntentUtils {

    private static boolean filterScanner = true;

    /**
     * True: the filtered BluetoothLeScanner (API 21+). False: the legacy BluetoothAdapter.startLeScan.
     */
    public static boolean isFilterScanner() {
        return filterScanner;
    }

    public static void setFilterScanner(boolean filterScanner) {
        IntentUtils.filterScanner = filterScanner;
    }
}
