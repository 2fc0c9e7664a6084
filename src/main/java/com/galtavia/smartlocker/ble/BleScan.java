/*
 * Runs a repeating Bluetooth LE scan for lockers and hands each matching device, with its
 * advertised name, RSSI and timestamp, to one listener. startLeScan first tears everything down. A
 * Timer then fires ScanBleTask 400 ms later, which uses either the API 21 scanner with a
 * service-UUID filter or the legacy adapter scan. Each path arms its own watchdog Timer, whose
 * task calls startLeScan again while mScanning is still set, so the scan keeps cycling until
 * stopLeScan or close. The synchronized methods, the Timer threads and the Bluetooth callback
 * threads all share mScanning and the timer fields.
 */
package com.galtavia.smartlocker.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.ParcelUuid;

import com.galtavia.smartlocker.ble.util.BleConfig;
import com.galtavia.smartlocker.ble.util.IntentUtils;
import com.galtavia.smartlocker.ble.util.LOG;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 扫描Ble设备
 */

public class BleScan {

    private final String TAG = BleScan.class.getSimpleName();

    /**
     * Delay in milliseconds between startLeScan and the actual scan start; every restart waits
     * this long again.
     */
    private static final int SCAN_START_TIME = 400;//扫描启动延时
    /**
     * Legacy path only: the adapter scan is restarted every 60 s for as long as it runs.
     */
    private static final int SCAN_RESTART_TIME = 60 * 1000;//扫描间隔
    /**
     * Filtered path only: if no "bike:" device arrives within 3000 ms of the start, the scan
     * restarts; the first match cancels this.
     */
    private static final int SCAN_OUT_TIME = 3000;//扫描3000ms无更新，重启扫描

    private static final String serviceUUID = "0000fff0-0000-1000-8000-00805f9b34fb";
    private static final UUID[] serviceUuids = new UUID[]{UUID.fromString(serviceUUID)};

    private static final String REG = "bike:";

    private ScanCallbackListener onScanCallbackListener;

    private BluetoothAdapter btAdapter;

    private LeScanCallback mLeScanCallback;

    private BleScanCallback mScanCallback;

    /**
     * Set from the moment ScanBleTask begins a scan until closeScan clears it; it is atomic
     * because Timer threads, Bluetooth callbacks and callers all read and write it.
     */
    private AtomicBoolean mScanning = new AtomicBoolean(false);

    /**
     * Each Timer carries one task and is thrown away on cancel, because a cancelled
     * java.util.Timer cannot schedule again.
     */
    private Timer timerScan, timerScanRestart, timerOut;

    private ScanBleTask scanTask;
    private ScanTimeRestartTask restartTask;
    private ScanTimeOutTask outTask;

    /**
     * Read only when ScanBleTask runs, so a change applies from the next start or restart.
     */
    private int scanMode = 1;

    BleScan(BluetoothAdapter btAdapter) {
        this.btAdapter = btAdapter;
    }

    synchronized void startLeScan() {
        // Clearing the old timers and the running scan first means repeated calls never leave two
        // scans or two pending starts.
        stopLeScan();

        timerScan = new Timer();
        scanTask = new ScanBleTask();
        timerScan.schedule(scanTask, SCAN_START_TIME);
    }

    synchronized void stopLeScan() {
        cancelScanRestartTime();
        cancelScanOutTime();
        cancelScanTime();

        closeScan();
    }

    private void closeScan() {
        // compareAndSet makes the stop run once even if closeScan is reached twice; nothing is
        // stopped if ScanBleTask never set the flag.
        if (mScanning.compareAndSet(true, false) && btAdapter != null) {
            // Must take the same branch as ScanBleTask so that the callback being stopped is the
            // one that was registered.
            if (IntentUtils.isFilterScanner() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mScanCallback != null && mScanCallback.callback != null && btAdapter.getBluetoothLeScanner() != null) {
                    btAdapter.getBluetoothLeScanner().stopScan(mScanCallback.callback);
                    // Discards batched results still held for this callback after the stop.
                    btAdapter.getBluetoothLeScanner().flushPendingScanResults(mScanCallback.callback);
                }
            } else {
                if (mLeScanCallback != null) {
                    btAdapter.stopLeScan(mLeScanCallback);
                }
            }
        }
    }

    /**
     * After close, a new startLeScan recreates the callbacks lazily, but results reach no one
     * until setOnScanCallbackListener is called again.
     */
    void close() {
        stopLeScan();
        onScanCallbackListener = null;
        mLeScanCallback = null;
        mScanCallback = null;
    }

    private synchronized void cancelScanTime() {
        if (scanTask != null) {
            scanTask.cancel();
            scanTask = null;
        }
        if (timerScan != null) {
            timerScan.cancel();
            timerScan = null;
        }
    }

    private synchronized void cancelScanRestartTime() {
        if (restartTask != null) {
            restartTask.cancel();
            restartTask = null;
        }
        if (timerScanRestart != null) {
            timerScanRestart.cancel();
            timerScanRestart = null;
        }
    }

    private synchronized void scanRestartTimeReset() {
        cancelScanRestartTime();

        timerScanRestart = new Timer();
        restartTask = new ScanTimeRestartTask();
        timerScanRestart.schedule(restartTask, SCAN_RESTART_TIME);
    }

    private synchronized void cancelScanOutTime() {
        if (outTask != null) {
            outTask.cancel();
            outTask = null;
        }
        if (timerOut != null) {
            timerOut.cancel();
            timerOut = null;
        }
    }

    /**
     * The countdown restarts from zero, so the 3000 ms is always measured from the latest call.
     */
    public synchronized void scanTimeOutReset() {
        cancelScanOutTime();

        timerOut = new Timer();
        outTask = new ScanTimeOutTask();
        if (timerOut != null) {
            timerOut.schedule(outTask, SCAN_OUT_TIME);
        }
    }

    private class ScanBleTask extends TimerTask {

        @Override
        public void run() {
            LOG.D(TAG, "&&&&&&&&&&& btAdapter.startLeScan");

            if (btAdapter != null) {
                // Set before the scan starts so that results arriving at once already pass the
                // mScanning check in onBleScan.
                mScanning.set(true);
                if (IntentUtils.isFilterScanner() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (mScanCallback == null) {
                        mScanCallback = new BleScanCallback();
                    }
                    if (btAdapter.getBluetoothLeScanner() != null) {
                        ScanSettings settings = null;
                        // Value 1 and any value other than SCAN_MODE_LOW_LATENCY give the
                        // low-power setting; only SCAN_MODE_LOW_LATENCY gives the fast one.
                        switch (scanMode) {
                            case 1:
                                settings = getLowScanSetting();
                                break;
                            case ScanSettings.SCAN_MODE_LOW_LATENCY:
                                settings = getHighScanSetting();
                                break;
                            default:
                                settings = getLowScanSetting();
                                break;
                        }
                        // If getBluetoothLeScanner returned null, no scan starts and no watchdog
                        // is armed, while mScanning stays true.
                        btAdapter.getBluetoothLeScanner().startScan(getScanFilters(), settings, mScanCallback.callback);
                        scanTimeOutReset();
                    }
                } else {
                    if (mLeScanCallback == null) {
                        mLeScanCallback = new LeScanCallback();
                    }
                    // No UUID filter here, so every nearby advertiser reaches onBleScan and only
                    // the name check filters them.
                    btAdapter.startLeScan(mLeScanCallback);
                    scanRestartTimeReset();
                }
            }
        }
    }

    /**
     * Runs on its own Timer thread. startLeScan cancels this Timer, which still lets the running
     * task finish. The check and the restart hold the lock that stopLeScan takes, so nothing restarts
     * once the scan was stopped.
     */
    private class ScanTimeRestartTask extends TimerTask {

        @Override
        public void run() {
            LOG.D(TAG, "scan restart : " + mScanning.get());

            synchronized (BleScan.this) {
                if (mScanning.get()) {
                    startLeScan();
                }
            }
        }
    }

    /**
     * Same guarded restart as ScanTimeRestartTask, but armed by scanTimeOutReset on the filtered
     * path, so a scan that found no locker within 3000 ms is torn down and started again.
     */
    private class ScanTimeOutTask extends TimerTask {

        @Override
        public void run() {
            LOG.D(TAG, "scan restart : " + mScanning.get());

            synchronized (BleScan.this) {
                if (mScanning.get()) {
                    startLeScan();
                }
            }
        }
    }

    /**
     * Keeps the API 21 ScanCallback inside a class that is only instantiated on the filtered path,
     * so older devices never construct it.
     */
    private class BleScanCallback {

        private ScanCallback callback;

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        BleScanCallback() {
            callback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    long time = System.currentTimeMillis();
                    BluetoothDevice device = result.getDevice();
                    int rssi = result.getRssi();
                    ScanRecord record = result.getScanRecord();
                    // Without a scan record the name stays the empty string rather than null; the
                    // advertised name read from a record can still be null.
                    String deviceName = "";
                    if(record != null){
                        deviceName = record.getDeviceName();
                    }
                    onBleScan(device,deviceName,rssi,time);
                }
            };
        }
    }

    /*callback for BluetoothAdapter.startLeScan*/
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private class LeScanCallback implements BluetoothAdapter.LeScanCallback {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            long time = System.currentTimeMillis();
            onBleScan(device,parseDevicename(scanRecord),rssi,time);
        }

        /**
         * Walks the raw advertisement as length-type-data structures and returns the data of the
         * last 0x08 or 0x09 entry as a string, or null if there is none. Example: bytes 05 09 62
         * 69 6B 65 give length 5 and type 0x09, then 4 name bytes, which read as "bike"; pos ends
         * at 6.
         */
        private String parseDevicename(byte[] scanRecord) {
            if (scanRecord == null) {
                return null;
            }
            int pos = 0;
            int lenght;
            int type;
            String name = null;

            while (pos < scanRecord.length) {

                lenght = scanRecord[pos++] & 0xFF;

                // A zero length marks trailing padding, and a length larger than the bytes left
                // would read past the array, so both end the walk.
                if (lenght == 0 || lenght > scanRecord.length - pos) {
                    break;
                }

                type = scanRecord[pos++] & 0xFF;

                switch (type) {
                    case 0x08://缩短的设备名称
                    case 0x09://完整的设备名称

                        byte[] nameBytes = extractBytes(scanRecord, pos, lenght - 1);
                        // Decoded with the platform default charset.
                        name = new String(nameBytes);

                        break;
                }

                // The length counts the type byte, which pos has already passed, so skipping
                // length-1 lands on the next length byte.
                pos += lenght - 1;
            }

            return name;
        }




        private byte[] extractBytes(byte[] scanRecord, int start, int length) {

            byte[] bytes = new byte[length];
            System.arraycopy(scanRecord, start, bytes, 0, length);
            return bytes;
        }



    }

    /**
     * Results are ignored while BleConfig.isConnected is set or after the scan is stopped. Only
     * devices whose getName() contains "bike:" pass. The listener gets the advertised name with
     * that text removed, e.g. "bike:123" becomes "123", or null if the advertisement has no name.
     */
    private void onBleScan(BluetoothDevice device,String deviceName,int rssi,long time) {

        if (BleConfig.isConnected)
            return;

        if (mScanning.get()) {
            if(device.getName() != null && device.getName().contains(REG)){
                // A match shows the scan is working, so the pending 3000 ms restart is dropped and
                // the scan keeps running.
                cancelScanOutTime();
                LOG.E(TAG, "name = " + deviceName + " address = " + device.getAddress() + " rssi: " + rssi + " isConnected: "+ BleConfig.isConnected);
                if (deviceName != null) {
                    // replace removes every occurrence of the prefix, not just a leading one.
                    deviceName = deviceName.replace(REG, "");
                }
                if (onScanCallbackListener != null) {
                    onScanCallbackListener.onBleData(device, deviceName, rssi, time);
                }
            }
        }
    }




    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private List<ScanFilter> getScanFilters() {
        List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
        // 设置需要过滤的设备UUID
        if (serviceUuids != null && serviceUuids.length > 0) {
            for (UUID uuid : serviceUuids) {
                ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build();
                scanFilters.add(filter);
            }
        }
        return scanFilters;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanSettings getHighScanSetting() {
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        return settings;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanSettings getLowScanSetting() {
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .build();
        return settings;
    }

    void setScanMode(int scanMode) {
        this.scanMode = scanMode;
    }

    void setOnScanCallbackListener(ScanCallbackListener onScanCallbackListener) {
        this.onScanCallbackListener = onScanCallbackListener;
    }

    interface ScanCallbackListener {

        void onBleData(BluetoothDevice device, String deviceName, int rssi, long time);
    }
}
