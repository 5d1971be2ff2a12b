/*
 * Exercises SACore's life cycle as the harness's delegate records it. It covers initialization
 * that follows Bluetooth adapter state broadcasts, then scanning and connecting with service
 * discovery. It also covers reading RSSI, disconnecting, and dispose stopping the core's worker
 * thread.
 */
package com.welralin.sensorialibrary;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.EnumSet;

import standin.SensorStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SACoreTest {

    /**
     * Sends the adapter state broadcast the platform would send, then idles the main looper so the
     * receiver and its posted callbacks have run before the caller checks events.
     */
    private static void bluetooth(SensorHarness harness, int state) {
        harness.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        harness.idle();
    }

    /** Threads that run one of SACore's own runnables. */
    private static long coreThreads() {
        // Counts threads whose stack has a run frame in a class nested in SACore, since those
        // class names start with SACore followed by a dollar sign.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(frame ->
                frame.getClassName().startsWith(SACore.class.getName() + "$") && frame.getMethodName().equals("run"))).count();
    }

    @Test
    public void setUpFollowsLocationAndBluetooth() throws InterruptedException {
        SensorHarness harness = new SensorHarness();
        // Counted before this core exists, so the final check compares against the threads that
        // were already running.
        long threads = coreThreads();
        harness.newCore();
        harness.waitFor("didInitialized");

        bluetooth(harness, BluetoothAdapter.STATE_OFF);
        assertTrue(harness.events.contains("didUninitialized"));
        // The error carries no device, so the harness records it as null.
        assertTrue(harness.events.contains("didDeviceError null ERROR_BLUETOOTH_DISABLED"));
        harness.core.startScan(1000);
        assertTrue(harness.events.contains("didDeviceError null ERROR_INITIALIZATION_NOT_COMPLETED_WAIT"));
        // A scan asked for while uninitialized is refused and never starts.
        assertFalse(harness.events.contains("didDeviceScanning"));

        bluetooth(harness, BluetoothAdapter.STATE_ON);
        // After Bluetooth comes back the core reports didDisconnect, and a new scan then runs to
        // completion.
        harness.waitFor("didDisconnect");
        harness.core.startScan(1000);
        harness.waitFor("didDeviceScanCompleted");

        // dispose ends the core's worker thread.
        harness.core.dispose();
        // Gives the worker thread time to leave its run method before the threads are counted.
        Thread.sleep(100);
        assertEquals(threads, coreThreads());
    }

    @Test
    public void scanFindsTheSensorByNameAndCode() {
        SensorHarness harness = new SensorHarness();
        harness.newCore();
        harness.waitFor("didInitialized");
        harness.core.startScan(1500);
        harness.waitFor("didDeviceScanCompleted");

        assertTrue(harness.events.indexOf("didDeviceScanning") < harness.events.indexOf("didDeviceDiscovered " + SensorStandIn.NAME));
        // The first discovered device is the sensor, with its MAC, code and the RSSI seen at scan
        // time.
        SADevice sensor = harness.core.getDeviceDiscoveredList().get(0);
        assertEquals(SensorStandIn.MAC, sensor.deviceMac);
        assertEquals("0042", sensor.deviceCode);
        assertEquals(SensorStandIn.RSSI, sensor.rssiAtScanTime);
    }

    @Test
    public void connectDiscoversTheSensorServicesThenDisconnects() {
        SensorHarness harness = new SensorHarness().connected();
        assertTrue(harness.events.indexOf("didConnecting " + SensorStandIn.NAME) < harness.events.indexOf("didServicesDiscovered " + SensorStandIn.NAME));
        EnumSet<SAService.Service> types = EnumSet.noneOf(SAService.Service.class);
        for (SAService service : harness.core.getServiceDiscoveredList())
            types.add(service.getType());
        // Every service type from GENERIC_ACCESS_SERVICE through BALANCE_STREAMING_SERVICE in enum
        // order was discovered, and no other.
        assertEquals(EnumSet.range(SAService.Service.GENERIC_ACCESS_SERVICE, SAService.Service.BALANCE_STREAMING_SERVICE), types);
        assertTrue(harness.core.isConnected());

        harness.core.readRemoteRssi();
        assertEquals("didRemoteRssiRead " + SensorStandIn.NAME + " " + SensorStandIn.RSSI, harness.waitFor("didRemoteRssiRead"));

        harness.core.disconnect();
        harness.waitFor("didDisconnect " + SensorStandIn.NAME);
        assertFalse(harness.core.isConnected());
        // Disconnecting also empties the discovered service list.
        assertTrue(harness.core.getServiceDiscoveredList().isEmpty());

        harness.core.connect(null);
        // Connecting to null is reported as ERROR_NO_DEVICE_FOUND with no device.
        assertTrue(harness.events.contains("didDeviceError null ERROR_NO_DEVICE_FOUND"));
    }
}
