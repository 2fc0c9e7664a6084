/*
 * Starts a BleScan against Robolectric's shadow adapter and waits for the filtered scan to appear.
 * It pushes three advertisements through the scan's callback, then closes the scan and prints how
 * ErrorCodeUtil resolves and classifies a few codes. Output goes only to standard out and nothing
 * is asserted.
 */
package com.galtavia.smartlocker.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.galtavia.smartlocker.ble.util.ErrorCodeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * The library's example: plays the app, which scans for locks and resolves their answers, and the
 * radio, which hands BleScan's callback a few advertisements. Run: mvn -B test -Dtest=ScanExample
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {

    @Test
    public void run() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);

        BleScan scan = new BleScan(adapter);
        scan.setOnScanCallbackListener((device, deviceName, rssi, time) ->
                System.out.println(deviceName + " " + device.getAddress() + " " + rssi));
        scan.startLeScan();
        // The scan starts 400 ms later on BleScan's timer thread.
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // Polls up to 250 times at 20 ms, five seconds in all; if no scan appears, get(0) below
        // throws on the empty list.
        for (int i = 0; i < 250 && scanner.getActiveScans().isEmpty(); i++) {
            Thread.sleep(20);
        }
        ScanCallback callback = scanner.getActiveScans().get(0).scanCallback();
        // Going by BleScanTest, only the two bike: advertisements are printed, without their
        // prefix, and headphones is dropped.
        advertise(callback, "AA:BB:CC:00:00:01", "bike:1001", -58);
        advertise(callback, "AA:BB:CC:00:00:02", "headphones", -40);
        advertise(callback, "AA:BB:CC:00:00:03", "bike:1002", -77);
        scan.close();

        // Each code is first resolved to its text, and both checks take that text rather than the
        // code.
        for (String code : new String[]{"2.01", "3.01", "6.04", "7.04", "8.00"}) {
            String msg = ErrorCodeUtil.resolveCode(code);
            System.out.println(msg + " " + ErrorCodeUtil.isValidAccess(msg) + " " + ErrorCodeUtil.isValidKey(msg));
        }
    }

    private static void advertise(ScanCallback callback, String address, String name, int rssi) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // The record is a single name field whose length byte counts the type byte plus the name,
        // so bike:1001 gives 10 in an 11-byte array.
        byte[] record = new byte[name.length() + 2];
        record[0] = (byte) (name.length() + 1);
        record[1] = 0x09;
        System.arraycopy(name.getBytes(), 0, record, 2, name.length());
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0));
    }
}
