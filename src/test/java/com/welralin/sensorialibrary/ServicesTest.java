/*
 * Checks the standard services and their state rules through SACore and SensorHarness. Reads are
 * compared with the sensor's known values, and writes are confirmed by callbacks and read back.
 * The tests follow the pause, resume and stop sequence with the status changes SACore forwards.
 * They also check that each service reconnects after the sensor ends the link. Service events are
 * matched by the sensor name and service type, which the harness records right after the callback
 * name.
 */
package com.welralin.sensorialibrary;

import android.bluetooth.BluetoothProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SensorStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device information, battery, generic access and health thermometer services, each taken
 * from SACore and started as an app does, against the sensor stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * The device name, which the harness records for every device argument.
     */
    private static final String SENSOR = SensorStandIn.NAME;

    @Test
    public void deviceInformationReadsWhatTheSensorHolds() throws Exception {
        SensorHarness harness = new SensorHarness().connected();
        CSDeviceInformationService information = harness.service(SAService.Service.DEVICE_INFORMATION_SERVICE);
        // Another instance, for another device, leaves this one's characteristics alone.
        new CSDeviceInformationService("C0:FF:EE:00:00:43");
        assertEquals(SensorStandIn.MANUFACTURER, information.readManufacturerName());
        assertEquals(SensorStandIn.SERIAL_NUMBER, information.readSerialNumber());
        assertEquals(SensorStandIn.HARDWARE_REVISION, information.readHardwareRevision());
        assertEquals(SensorStandIn.FIRMWARE_REVISION, information.readFirmwareRevision());
    }

    @Test
    public void batteryLevelIsReadAndIsRefusedBeforeConnection() throws Exception {
        SensorHarness harness = new SensorHarness().connected();
        CSBatteryService battery = (CSBatteryService) harness.core.getServiceByType(SAService.Service.BATTERY_SERVICE);
        battery.start((SAServiceInterface) harness.delegate, harness.app);
        // Started but not resumed, the service answers -1 and reports its characteristic as not
        // implemented.
        assertEquals(-1, battery.readBatteryLevel());
        harness.waitFor("didServiceError " + SENSOR + " BATTERY_SERVICE Battery Service readBatteryLevel ERROR_CHARACTERISTIC_NOT_IMPLEMENTED");

        battery.resume();
        harness.waitFor("didServiceConnect " + SENSOR + " BATTERY_SERVICE");
        // After resume and its connect callback, the same read returns the sensor's level.
        assertEquals(SensorStandIn.BATTERY_LEVEL, battery.readBatteryLevel());
    }

    @Test
    public void genericAccessWritesNameAndAppearanceAndReadsTheRest() throws Exception {
        SensorHarness harness = new SensorHarness().connected();
        CSGenericAccessService access = harness.service(SAService.Service.GENERIC_ACCESS_SERVICE);
        assertEquals(SENSOR, access.readDeviceName());
        assertEquals(Appearance.WATCH_SPORTS_WATCH, access.readAppearance());

        assertTrue(access.writeDeviceName("Welralin-S1-Left"));
        // Confirmed by its callback, then read back from the sensor.
        harness.waitFor("didServiceDeviceNameSet " + SENSOR + " GENERIC_ACCESS_SERVICE");
        assertEquals("Welralin-S1-Left", access.readDeviceName());
        assertTrue(access.writeAppearance(Appearance.GENERIC_THERMOMETER));
        // The appearance callback names the new value.
        harness.waitFor("didServiceAppearanceSet " + SENSOR + " GENERIC_ACCESS_SERVICE GENERIC_THERMOMETER");
        assertEquals(Appearance.GENERIC_THERMOMETER, access.readAppearance());

        PeripheralPreferredConnectionParameters parameters = access.readPeripheralPreferredConnectionParameters();
        // Intervals in units of 1.25 ms, the supervision timeout in units of 10 ms.
        assertEquals(SensorStandIn.CONNECTION_PARAMETERS[1] * 1.25f, parameters.getMaximumConnectionInterval(), 0f);
        assertEquals(SensorStandIn.CONNECTION_PARAMETERS[2], parameters.getSlaveLatency());
        // The supervision timeout is scaled by 10, so a raw 100 reads back as 1000.
        assertEquals(SensorStandIn.CONNECTION_PARAMETERS[3] * 10, parameters.getConnectionSupervisionTimeoutMultiplier());
        assertEquals(true, access.readCentralAddressResolutionSupport());
        assertEquals(true, access.readResolvablePrivateAddressOnly());
    }

    @Test
    public void healthThermometerReportsTheSensorTemperature() throws Exception {
        SensorHarness harness = new SensorHarness().connected();
        harness.service(SAService.Service.HEALTH_THERMOMETER_SERVICE);
        // Resuming the thermometer service is enough for a temperature update to arrive, with no
        // read call.
        assertEquals("didUpdateTemperature " + SensorStandIn.TEMPERATURE, harness.waitFor("didUpdateTemperature"));
    }

    @Test
    public void pauseResumeAndStopGiveTheirCallbacks() throws Exception {
        SensorHarness harness = new SensorHarness().connected();
        // A second core keeps its service events apart from the first one's.
        SACore other = new SACore((SADeviceInterface) harness.delegate, harness.app);
        CSBatteryService battery = harness.service(SAService.Service.BATTERY_SERVICE);
        // SACore passes each service's start and stop on to the app, and stays connected.
        assertTrue(harness.waitFor("didServiceStatusChange " + SENSOR).contains("BATTERY_SERVICE=true"));
        assertTrue(harness.core.isConnected());
        // Cleared so the waits below see only events that come after this point.
        harness.events.clear();
        battery.stop();
        // Stop is refused while the service is still running, as the error name says it must be
        // paused first.
        harness.waitFor("didServiceError " + SENSOR + " BATTERY_SERVICE Battery Service stop ERROR_GATT_NOT_PAUSED");

        battery.pause();
        harness.waitFor("didServicePause " + SENSOR + " BATTERY_SERVICE");
        // Pausing also makes SACore report the service as off.
        assertTrue(harness.waitFor("didServiceStatusChange " + SENSOR).contains("BATTERY_SERVICE=false"));
        battery.resume();
        harness.waitFor("didServiceResume " + SENSOR + " BATTERY_SERVICE");
        // Reads work again after resume.
        assertEquals(SensorStandIn.BATTERY_LEVEL, battery.readBatteryLevel());
        battery.pause();
        battery.stop();
        // Pause then stop is the accepted order, and it ends with a disconnect callback.
        harness.waitFor("didServiceDisconnect " + SENSOR + " BATTERY_SERVICE");
        harness.events.clear();
        battery.resume();
        // A stopped service can still be resumed.
        harness.waitFor("didServiceResume " + SENSOR + " BATTERY_SERVICE");
        // Disposes the second core so its worker thread does not outlive the test.
        other.dispose();
    }

    @Test
    public void linkEndedByTheSensorReconnectsEachService() throws Exception {
        SensorHarness harness = new SensorHarness().connected();
        CSDeviceInformationService information = harness.service(SAService.Service.DEVICE_INFORMATION_SERVICE);
        harness.service(SAService.Service.HEALTH_THERMOMETER_SERVICE);
        harness.service(SAService.Service.BATTERY_SERVICE);
        harness.service(SAService.Service.WELRALIN_CONTROL_POINT_SERVICE);
        // Cleared so the reconnect waits cannot match events from the first connection.
        harness.events.clear();
        // 19: the remote side ended the link.
        shadowOf(harness.sensor.device).simulateGattConnectionChange(19, BluetoothProfile.STATE_DISCONNECTED);
        // The link loss is reported as didSignalLost.
        harness.waitFor("didSignalLost " + SENSOR);
        for (String type : new String[]{"DEVICE_INFORMATION_SERVICE", "HEALTH_THERMOMETER_SERVICE", "BATTERY_SERVICE", "WELRALIN_CONTROL_POINT_SERVICE"})
            harness.waitFor("didServiceConnect " + SENSOR + " " + type);
        harness.waitFor("didConnect " + SENSOR);
        // Reads work again on the new connection.
        assertEquals(SensorStandIn.MANUFACTURER, information.readManufacturerName());

        // Without auto-reconnect the link stays lost, and a pause has no disconnect to wait for.
        information.SetAutoReconnect(false);
        shadowOf(harness.sensor.device).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
        // Polls up to 100 times, 10 ms apart, until the service status compares equal to 1, so it
        // waits at most about one second.
        for (int i = 0; i < 100 && !information.mServiceStatus.compare(1); i++)
            Thread.sleep(10);
        // Runs the callbacks posted while polling.
        harness.idle();
        // Pausing on its own thread lets a hang show up as a thread still alive after the 5 s
        // join, instead of stalling the test.
        Thread pause = new Thread(information::pause);
        pause.start();
        pause.join(5000);
        assertFalse(pause.isAlive());
    }
}
