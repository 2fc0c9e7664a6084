/*
 * Thin static wrappers that pass a tag and a message straight to Android's debug and error log
 * levels.
 */
package com.galtavia.smartlocker.ble.util;

import android.util.Log;

/**
 * 日志
 */

public class LOG {

    public static void D(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void E(String tag, String msg) {
        Log.e(tag, msg);
    }
}
