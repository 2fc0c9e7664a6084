/*
 * Robolectric tests for BleScan that start a scan and poll the shadow scanner or adapter until it
 * shows up. They then feed hand-built advertisements into the registered callback and compare what
 * the listener recorded. BleScan starts its scans on its own timer thread, so the tests poll
 * rather than asserting right after startLeScan. The filter-scanner choice and the connected flag
 * are static and shared by every test, so tearDown resets them. Advertisements are built as
 * length-type-name records, so the legacy raw-record parsing can be checked byte by byte.
 */
package com.galtavia.smartlocker.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import com.galtavia.smartlocker.ble.util.BleConfig;
import com.galtavia.smartlocker.ble.util.IntentUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothLeScanner.ScanParams;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleScanTest {

    /**
     * Every fake device shares this address, so the expected strings differ only in name and
     * signal.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * The listener in setUp fills this with name@address/rssi strings in arrival order, and the
     * tests compare it as a whole list.
     */
    private final List<String> found = new ArrayList<>();
    private BluetoothAdapter adapter;
    private BleScan scan;

    @Before
    public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        scan = new BleScan(adapter);
        scan.setOnScanCallbackListener((device, deviceName, rssi, time) ->
                found.add(deviceName + "@" + device.getAddress() + "/" + rssi));
    }

    @After
    public void tearDown() {
        scan.close();
        // The statics outlive each BleScan, so they go back to filtered and disconnected before
        // the next test builds a new one.
        IntentUtils.setFilterScanner(true);
        BleConfig.isConnected = false;
    }

    @Test
    public void filteredScanHandsOnLocksOnly() throws Exception {
        scan.startLeScan();
        ScanParams params = awaitScan(null);

        assertEquals(1, scanner().getActiveScans().size());
        assertEquals(ParcelUuid.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
                params.scanFilters().get(0).getServiceUuid());
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, params.scanSettings().getScanMode());

        // Only the bike: name reaches the listener, with the prefix removed: bike:123 becomes 123,
        // at the fixed -60 signal set in advertise.
        advertise(params.scanCallback(), "bike:123");
        advertise(params.scanCallback(), "phone");
        assertEquals(Arrays.asList("123@" + ADDRESS + "/-60"), found);
    }

    @Test
    public void lowLatencyModeIsUsed() throws Exception {
        scan.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        scan.startLeScan();

        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, awaitScan(null).scanSettings().getScanMode());
    }

    @Test
    public void legacyScanParsesTheNameFromTheRawRecord() throws Exception {
        IntentUtils.setFilterScanner(false);
        scan.startLeScan();
        BluetoothAdapter.LeScanCallback callback = awaitLegacyScan();
        BluetoothDevice device = device("bike:0");

        // The device is named bike:0, yet the results carry names from the raw record. Of two name
        // fields the later one wins, giving 22.
        callback.onLeScan(device, -50, concat(nameField("bike:1"), nameField("bike:22")));
        // A zero length byte ends parsing, so bike:4 is never read and 3 is reported.
        callback.onLeScan(device, -50, concat(nameField("bike:3"), new byte[]{0}, nameField("bike:4")));
        // The trailing field claims 9 bytes where only 2 remain, so it is skipped and 5 stands.
        callback.onLeScan(device, -50, concat(nameField("bike:5"), new byte[]{9, 0x09, 'b'}));
        // A record with no name field still reaches the listener, with a null name.
        callback.onLeScan(device, -50, new byte[]{2, 0x01, 0x06});

        // Legacy mode registers nothing on the BluetoothLeScanner.
        assertTrue(scanner().getActiveScans().isEmpty());
        assertEquals(Arrays.asList("22@" + ADDRESS + "/-50", "3@" + ADDRESS + "/-50", "5@" + ADDRESS + "/-50",
                "null@" + ADDRESS + "/-50"), found);
    }

    @Test
    public void nothingIsHandedOnWhileConnected() throws Exception {
        scan.startLeScan();
        ScanCallback callback = awaitScan(null).scanCallback();
        // The flag is set after the scan is up, so this checks result delivery, not scan start.
        BleConfig.isConnected = true;

        advertise(callback, "bike:123");
        assertTrue(found.isEmpty());
    }

    @Test
    public void stopAndCloseTakeTheScanOff() throws Exception {
        scan.startLeScan();
        awaitScan(null);
        scan.stopLeScan();
        assertTrue(scanner().getActiveScans().isEmpty());

        IntentUtils.setFilterScanner(false);
        scan.startLeScan();
        awaitLegacyScan();
        scan.stopLeScan();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // After close, startLeScan still starts a filtered scan, but results no longer reach the
        // listener.
        scan.close();
        IntentUtils.setFilterScanner(true);
        scan.startLeScan();
        advertise(awaitScan(null).scanCallback(), "bike:123");
        assertTrue(found.isEmpty());
    }

    @Test
    public void quietFilteredScanRestartsUnlessALockIsSeen() throws Exception {
        scan.startLeScan();
        ScanParams first = awaitScan(null);
        // The timer thread arms the timeout just after startScan; a lock seen before that can't cancel it.
        Thread.sleep(200);
        advertise(first.scanCallback(), "bike:123");
        // A lock seen after the timeout is armed cancels the restart, so the same settings object
        // is still active.
        Thread.sleep(3600);
        assertSame(first.scanSettings(), scanner().getActiveScans().get(0).scanSettings());

        // A second start with no lock seen: the next awaitScan returns only once a restart has
        // replaced the settings object, within five seconds.
        scan.startLeScan();
        ScanParams second = awaitScan(first);
        assertNotSame(second.scanSettings(), awaitScan(second).scanSettings());
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    /** Waits for an active scan other than the given one, as the restart builds new settings. */
    private ScanParams awaitScan(ScanParams other) throws InterruptedException {
        // Polls every 20 ms for up to 5 s, comparing settings by identity rather than by value.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            List<ScanParams> scans = scanner().getActiveScans();
            if (!scans.isEmpty() && (other == null || scans.get(0).scanSettings() != other.scanSettings())) {
                return scans.get(0);
            }
        }
        // The return after fail only satisfies the compiler.
        fail("no new scan");
        return null;
    }

    private BluetoothAdapter.LeScanCallback awaitLegacyScan() throws InterruptedException {
        // Up to 100 polls of 20 ms, about 2 s, before taking the single registered callback.
        for (int i = 0; i < 100 && shadowOf(adapter).getLeScanCallbacks().isEmpty(); i++) {
            Thread.sleep(20);
        }
        return shadowOf(adapter).getSingleLeScanCallback();
    }

    private static BluetoothDevice device(String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName(name);
        return device;
    }

    private static void advertise(ScanCallback callback, String name) {
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(device(name), ScanRecord.parseFromBytes(nameField(name)), -60, 0));
    }

    private static byte[] nameField(String name) {
        // Builds one length-type-data field whose length byte counts the type byte 0x09 plus the
        // name, so bike:123 (8 bytes) gives 9.
        return concat(new byte[]{(byte) (name.length() + 1), 0x09}, name.getBytes());
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
