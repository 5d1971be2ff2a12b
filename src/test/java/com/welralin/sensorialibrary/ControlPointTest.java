/*
 * Drives the control point service of a connected sensor through SensorHarness. Each test gets a
 * fresh harness, the started service and the sensor's state object. It calls the service, waits
 * for the recorded callback, then checks both the service's read-back and the bytes the sensor
 * holds. Writes whose arguments are out of range return false and report didServiceError without
 * reaching the sensor. One test skips the connection and feeds reply bytes straight into command
 * objects to show how replies are matched to their command.
 */
package com.welralin.sensorialibrary;

import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import standin.SensorStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The control point against the sensor stand-in, in groups. Writes go through the service's writer
 * thread and are confirmed by their did...Set callbacks; reads block for the sensor's reply.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlPointTest {

    /**
     * Device name and service type as the harness records them, right after the callback name, in
     * every control point event.
     */
    private static final String CONTROL_POINT = SensorStandIn.NAME + " WELRALIN_CONTROL_POINT_SERVICE";

    private SensorHarness harness;
    private SAWelralinControlPointService controlPoint;
    private SensorStandIn.Sensor sensor;

    /**
     * Runs before each test, so every test starts from a new connection and the sensor's initial
     * state.
     */
    @Before
    public void connect() throws Exception {
        harness = new SensorHarness().connected();
        controlPoint = harness.service(SAService.Service.WELRALIN_CONTROL_POINT_SERVICE);
        // Direct access to the sensor's fields lets a test check what a command wrote and also
        // change state under the service.
        sensor = harness.standIn.sensor();
    }

    /**
     * Matches only this service's events; the harness accepts the whole event or these leading
     * words followed by arguments.
     */
    private void waitFor(String callback) {
        harness.waitFor(callback + " " + CONTROL_POINT);
    }

    /** A control point notification with these bytes. */
    private static WelralinGattCharacteristic reply(int... bytes) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            value[i] = (byte) bytes[i];
        characteristic.setValue(value);
        // The one-argument constructor gives status GATT_SUCCESS and clones the value, so the
        // array built here is not shared with the command.
        return new WelralinGattCharacteristic(characteristic);
    }

    @Test
    public void systemCommands() {
        assertEquals(Integer.valueOf(SensorStandIn.PROTOCOL_VERSION), controlPoint.readProtocolVersion());
        SystemStatus status = controlPoint.readSystemStatus();
        assertTrue(status.coreInChangingMode && status.coreConnectedViaBle && !status.dataLoggerActive);
        // The charging state is taken anew from sensor.systemStatus[0] on each call, so setting
        // that byte to 0x04 changes the next answer.
        assertEquals(SAChargingState.CHARGING, controlPoint.getChargingState());
        sensor.systemStatus[0] = 0x04;
        assertEquals(SAChargingState.CHARGING_COMPLETED, controlPoint.getChargingState());

        // A value put straight into the sensor before the system-wide defaults are loaded;
        // afterwards the accelerometer rate reads 104.
        sensor.motionSensors[0][0] = 13;
        assertTrue(controlPoint.loadSystemWideDefaultSettings());
        assertEquals(Short.valueOf((short) 104), controlPoint.readAccelerometerSamplingRate());

        // Timeouts are clamped to 10...1800 s, each clamp reported.
        assertTrue(controlPoint.writeAdvertisingTimeout((short) 5, (short) 2000));
        // 5 is raised to 10 and 2000 is lowered to 1800, and the set callback carries the clamped
        // pair.
        assertEquals("didServiceTimeoutSet " + CONTROL_POINT + " 10 1800", harness.waitFor("didServiceTimeoutSet"));
        // One error per clamped value, counted only after the set callback has arrived.
        assertEquals(2, harness.events.stream().filter(e -> e.contains("writeAdvertisingTimeout ERROR_INVALID_TIMEOUT_RANGE")).count());
        // The first argument is the fast timeout and the second the slow one.
        assertEquals(Short.valueOf((short) 10), controlPoint.readFastAdvertisingTimeout());
        assertEquals(Short.valueOf((short) 1800), controlPoint.readSlowAdvertisingTimeout());

        // Wake-up sources are 0...31; one out of range is refused and nothing is sent.
        assertFalse(controlPoint.writeWakeUpDrivingSources((byte) 32, (byte) 1, (byte) 1));
        harness.waitFor("didServiceError " + CONTROL_POINT + " Welralin Core Control Point Service writeWakeUpDrivingSources ERROR_SENSITIVITY_OUT_OF_RANGE");
        assertTrue(controlPoint.writeWakeUpDrivingSources((byte) 1, (byte) 2, (byte) 3));
        // The callback and the sensor's array both keep the argument order.
        assertEquals("didServiceAutoWakeUpModeSourcesSet " + CONTROL_POINT + " 1 2 3", harness.waitFor("didServiceAutoWakeUpModeSourcesSet"));
        assertArrayEquals(new byte[]{1, 2, 3}, sensor.wakeUpSources);
    }

    @Test
    public void led() {
        assertTrue(controlPoint.pauseLED());
        assertFalse(sensor.ledEnabled);
        assertTrue(controlPoint.resumeLED());
        assertTrue(sensor.ledEnabled);
        // The colour name goes out as the leading byte, 4 for blue, followed by the four byte
        // arguments in order.
        assertTrue(controlPoint.driveLED("blue", (byte) 3, (byte) 10, (byte) 20, (byte) 0));
        assertArrayEquals(new byte[]{4, 3, 10, 20, 0}, sensor.ledPattern);
    }

    @Test
    public void motionSensorsAreWrittenReadBackAndCalibrated() {
        assertTrue(controlPoint.writeAccelerometerSamplingRate((short) 208));
        assertTrue(controlPoint.writeAccelerometerSamplingRange((short) 8));
        assertTrue(controlPoint.writeGyroscopeSamplingRate((short) 416));
        assertTrue(controlPoint.writeGyroscopeSamplingRange((short) 1000));
        assertTrue(controlPoint.writeMagnetometerSamplingRate((short) 40));
        assertTrue(controlPoint.writeMagnetometerSamplingRange((short) 8));
        // Too few values: reported, and the writer goes on with the next request.
        assertTrue(controlPoint.writeMagnetometerCalibrationValues(new short[]{1}));
        // The call above returned true, yet the failure arrives later as this error, whose method
        // name has no write prefix.
        harness.waitFor("didServiceError " + CONTROL_POINT + " Welralin Core Control Point Service MagnetometerCalibrationValues ERROR_FAILURE");
        // Three values are accepted; the -2 later reads back unchanged, so the values are signed.
        assertTrue(controlPoint.writeMagnetometerCalibrationValues(new short[]{1, -2, 300}));
        waitFor("didServiceMagnetometerCalibrationValuesSet");
        assertEquals(Short.valueOf((short) 208), controlPoint.readAccelerometerSamplingRate());
        assertEquals(Short.valueOf((short) 8), controlPoint.readAccelerometerSamplingRange());
        assertEquals(Short.valueOf((short) 416), controlPoint.readGyroscopeSamplingRate());
        assertEquals(Short.valueOf((short) 1000), controlPoint.readGyroscopeSamplingRange());
        assertEquals(Short.valueOf((short) 40), controlPoint.readMagnetometerSamplingRate());
        assertEquals(Short.valueOf((short) 8), controlPoint.readMagnetometerSamplingRange());
        // Calibration values come back boxed as Short[].
        assertArrayEquals(new Short[]{1, -2, 300}, controlPoint.readMagnetometerCalibrationValues());

        // Restoring one sensor's defaults leaves the others alone: the gyroscope rate returns to
        // 104 while the accelerometer keeps the 208 written above.
        assertTrue(controlPoint.restoreGyroscopeDefaults());
        assertEquals(Short.valueOf((short) 104), controlPoint.readGyroscopeSamplingRate());
        assertEquals(Short.valueOf((short) 208), controlPoint.readAccelerometerSamplingRate());
        assertTrue(controlPoint.restoreAccelerometerDefaults());
        assertTrue(controlPoint.restoreMagnetometerDefaults());
        assertEquals(Short.valueOf((short) 4), controlPoint.readMagnetometerSamplingRange());
        // Calibration is started here and is confirmed only by the callback awaited next.
        assertTrue(controlPoint.triggerMagnetometerCalibrationValues());
        waitFor("didServiceMagnetometerCalibrated");

        // Out of range: refused with its error, nothing sent.
        assertFalse(controlPoint.writeAccelerometerSamplingRate((short) 12));
        harness.waitFor("didServiceError " + CONTROL_POINT + " Welralin Core Control Point Service writeAccelerometerSamplingRate ERROR_INVALID_SAMPLING_RATE_VALUES");
        assertFalse(controlPoint.writeGyroscopeSamplingRange((short) 2001));
        harness.waitFor("didServiceError " + CONTROL_POINT + " Welralin Core Control Point Service writeGyroscopeSamplingRange ERROR_INVALID_SAMPLING_RANGE_VALUES");
        // These are the values the restores left behind; the two refused writes did not change
        // them.
        assertArrayEquals(new short[]{104, 4}, sensor.motionSensors[0]);
        assertArrayEquals(new short[]{104, 500}, sensor.motionSensors[1]);
    }

    /**
     * Replies are fed to command objects before the call, with no connection, and the call's
     * result shows which reply each command acted on.
     */
    @Test
    public void repliesAreMatchedToTheirCommand() {
        // Too short to be a reply, then the written command and its acknowledgement.
        SAResumeLED resume = new SAResumeLED();
        resume.setCharacteristic(reply(2));
        resume.setCharacteristic(reply(2, 2, 0));
        resume.setCharacteristic(reply(2, 2, 8));
        assertTrue(resume.resumeLED());

        // A NACK too short to carry its reason.
        SAAcquireEeprom acquire = new SAAcquireEeprom();
        acquire.setCharacteristic(reply(5, 3, 0));
        acquire.setCharacteristic(reply(5, 3, 0x15));
        // Neither reply makes the EEPROM count as acquired.
        assertFalse(acquire.isAcquired());

        // Another command's NACK arrives while a custom setting is written.
        SAWriteCustomSettingState custom = new SAWriteCustomSettingState((short) 0x07, new byte[5]);
        custom.setCharacteristic(reply(2, 1, 0));
        // Its first byte differs from the custom setting's, and the command is not failed by it,
        // as the true result below shows.
        custom.setCharacteristic(reply(1, 1, 0x15, 0xF3));
        custom.setCharacteristic(reply(2, 1, 8));
        assertTrue(custom.writeData());
    }

    @Test
    public void channelSettingsPeriodProtocolAndBits() {
        // Channel 1, a 50 ms sampling period, protocol D20, and the three flags true, false, true.
        ChannelSettings written = new ChannelSettings((short) 1, (short) 50, ProtocolType.D20, true, false, true);
        assertTrue(controlPoint.writeChannelSettings(written));
        waitFor("didServiceWriteChannelSettings");
        // The Parcel round trip keeps channel, period and protocol.
        ChannelSettings parcelled = SensorHarness.throughParcel(written, ChannelSettings.CREATOR);
        assertEquals(1, parcelled.getChannel());
        assertEquals(50, parcelled.getSamplingPeriod());
        assertEquals(ProtocolType.D20, parcelled.getProtocol());
        ChannelSettings settings = controlPoint.readChannelSettings((short) 1);
        assertEquals(50, settings.getSamplingPeriod());
        assertEquals(ProtocolType.D20, settings.getProtocol());
        // The flags true, false, true read back packed as 0x05, that is bits 0 and 2 set.
        assertEquals(0x05, settings.channelBooleans2Byte());

        // The sampling period is 8...200 ms: 7 is refused and nothing is sent.
        assertFalse(controlPoint.setSamplingPeriod((short) 1, (short) 7));
        harness.waitFor("didServiceError " + CONTROL_POINT + " Welralin Core Control Point Service setSamplingPeriod ERROR_INVALID_SAMPLING_PERIOD_RANGE");
        assertTrue(controlPoint.setSamplingPeriod((short) 1, (short) 100));
        // The callback carries only the new period, not the channel.
        assertEquals("didServiceSamplingPeriodSet " + CONTROL_POINT + " 100", harness.waitFor("didServiceSamplingPeriodSet"));
        assertTrue(controlPoint.setChannelProtocolType((short) 1, ProtocolType.F20));
        // The protocol type is reported by its byte value.
        assertEquals("didServiceChannelProtocolTypeSet " + CONTROL_POINT + " " + ProtocolType.F20.getByteVal(),
                harness.waitFor("didServiceChannelProtocolTypeSet"));
        assertTrue(controlPoint.setEnableTransmitViaBle((short) 1, true));
        assertTrue(controlPoint.setEnableLogToLocalMemory((short) 1, false));
        assertTrue(controlPoint.setEnableChannel((short) 1, false));
        // Waits for the channel-enable callback, the last of the three setters, before reading
        // back.
        harness.waitFor("didServiceChannelPropertySet " + CONTROL_POINT + " 1 Enable");
        settings = controlPoint.readChannelSettings((short) 1);
        assertEquals(100, settings.getSamplingPeriod());
        assertEquals(ProtocolType.F20, settings.getProtocol());
        // After the three setters the packed flags read 0x08 instead of 0x05.
        assertEquals(0x08, settings.channelBooleans2Byte());

        assertTrue(controlPoint.restoreDefaultChannelSettings((short) 1));
        // Restoring the channel's defaults replaces F20 with H20.
        assertEquals(ProtocolType.H20, controlPoint.readChannelSettings((short) 1).getProtocol());
    }

    @Test
    public void configurationStorageRoundTripsThroughTheEeprom() {
        ConfigurationStorage configuration = new ConfigurationStorage();
        configuration.setSerialNumber(UUID.randomUUID());
        configuration.setPayload(new byte[]{7, 8, 9});
        assertTrue(controlPoint.writeConfigurationStorage(configuration));
        waitFor("didServiceConfigurationStorageSet");
        // The sensor's EEPROM holds exactly the serialized image.
        assertArrayEquals(configuration.serialize(), sensor.eeprom);
        // The sensor's EEPROM is not left acquired once the write is confirmed.
        assertFalse(sensor.eepromAcquired);

        ConfigurationStorage read = controlPoint.readConfigurationStorage();
        assertEquals(configuration.getSerialNumber(), read.getSerialNumber());
        // Reading back parses the EEPROM, and serializing the result again gives the same bytes.
        assertArrayEquals(configuration.serialize(), read.serialize());
    }

    @Test
    public void hapticDriverAcquireInitializeOnOffRelease() {
        // The motor of a driver not yet initialized: the sensor answers with a NACK.
        assertTrue(controlPoint.turnOnHapticDriver((byte) 100, (byte) 10, (byte) 20, (byte) 3));
        // The call returned true, yet the sensor's refusal arrives later as this error, named
        // after turnOnHapticDriverEx.
        harness.waitFor("didServiceError " + CONTROL_POINT + " Welralin Core Control Point Service turnOnHapticDriverEx ERROR_UNKNOWN_BLOCK");
        assertFalse(sensor.motorOn);

        assertTrue(controlPoint.acquireHapticDriver());
        waitFor("didServiceHapticDriverMotorAcquired");
        // 3 is refused at once with false, while 1 is accepted.
        assertFalse(controlPoint.initializeHapticDriver((byte) 3));
        assertTrue(controlPoint.initializeHapticDriver((byte) 1));
        harness.waitFor("didServiceHapticDriverMotorInitialized " + CONTROL_POINT + " 1");
        assertTrue(controlPoint.turnOnHapticDriver((byte) 100, (byte) 10, (byte) 20, (byte) 3));
        // The callback echoes the four arguments in order.
        harness.waitFor("didServiceHapticDriverMotorOn " + CONTROL_POINT + " 100 10 20 3");
        assertTrue(sensor.motorOn);
        assertTrue(controlPoint.turnOffHapticDriver());
        assertFalse(sensor.motorOn);
        // Release clears the sensor's acquisition and ends the sequence acquire, initialize, on,
        // off, release.
        assertTrue(controlPoint.releaseHapticDriver());
        assertFalse(sensor.hapticAcquired);
    }
}
