package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the Welralin sensor, a Bluetooth LE device that these machines lack. It is not the
 * device: it is a plain replacement, built on Robolectric's Bluetooth shadows, that lets the SDK's
 * code run. One call, {@link #install(Context)}, turns the adapter on and makes one powered sensor
 * visible to LE scans. Every GATT connection to it is reported from the stand-in's own "radio"
 * thread, as a phone's Bluetooth stack does, and so is every callback of that connection; the
 * control point answers each command from the sensor state kept here, and the streaming
 * characteristics send packets once notifications are enabled. Test code only, never part of the
 * library.
 */
public class SensorStandIn {

    public static final String MAC = "C0:FF:EE:00:00:42";
    /** Longer than 12 characters: the device code is the name after its 12th character. */
    public static final String NAME = "Welralin-S1-0042";
    public static final String MANUFACTURER = "Welralin";
    public static final String SERIAL_NUMBER = "SN-0042";
    public static final String HARDWARE_REVISION = "HW-1.2";
    public static final String FIRMWARE_REVISION = "FW-3.4.5";
    public static final int BATTERY_LEVEL = 87;
    public static final int RSSI = -58;
    public static final int PROTOCOL_VERSION = 3;
    /** Sent as the IEEE-11073 float 365e-1. */
    public static final float TEMPERATURE = 36.5f;
    /** Sports watch. */
    public static final short APPEARANCE = 193;
    /** Minimum and maximum connection interval, slave latency, supervision timeout multiplier. */
    public static final short[] CONNECTION_PARAMETERS = {24, 40, 0, 400};

    static final UUID STREAMING_SERVICE = UUID.fromString("1cac0001-656e-696c-4b5f-6e6572726157");
    static final UUID STREAMING_DATA = UUID.fromString("1cac0003-656e-696c-4b5f-6e6572726157");
    static final UUID CONTROL_POINT_SERVICE = UUID.fromString("1cac0001-656e-696c-4b5f-5f6e6167654e");
    static final UUID CONTROL_POINT_RX = UUID.fromString("1cac0002-656e-696c-4b5f-5f6e6167654e");
    static final UUID CONTROL_POINT_TX = UUID.fromString("1cac0003-656e-696c-4b5f-5f6e6167654e");
    static final UUID BALANCE_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID BALANCE_DATA = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CLIENT_CONFIGURATION = uuid16(0x2902);

    private static SensorStandIn installed;

    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "sensor radio");
        thread.setDaemon(true);
        return thread;
    });
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Sensor sensor = new Sensor();

    /**
     * Turns Bluetooth on and makes the sensor visible; replaces a stand-in installed before.
     */
    public static synchronized SensorStandIn install(Context context) {
        if (installed != null)
            installed.radio.shutdownNow();
        installed = new SensorStandIn(context);
        return installed;
    }

    private SensorStandIn(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(gatt -> new Connection(gatt));
        buildServices();

        // Advertising data: flags, the sensor streaming service UUID, the complete local name.
        ByteArrayOutputStream advertising = new ByteArrayOutputStream();
        advertising.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        byte[] uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(STREAMING_SERVICE.getLeastSignificantBits()).putLong(STREAMING_SERVICE.getMostSignificantBits()).array();
        advertising.write(17);
        advertising.write(0x07);
        advertising.write(uuid, 0, 16);
        advertising.write(NAME.length() + 1);
        advertising.write(0x09);
        advertising.write(NAME.getBytes(), 0, NAME.length());
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, advertising.toByteArray()));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, RSSI, System.nanoTime()));
    }

    /** The state that the control point reads and writes, as the sensor keeps it. */
    public Sensor sensor() {
        return sensor;
    }

    static UUID uuid16(int id) {
        return new UUID(0x0000000000001000L + ((long) id << 32), 0x800000805f9b34fbL);
    }

    private void buildServices() {
        final int read = BluetoothGattCharacteristic.PROPERTY_READ;
        final int readWrite = read | BluetoothGattCharacteristic.PROPERTY_WRITE;
        final int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        ByteBuffer parameters = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        for (short parameter : CONNECTION_PARAMETERS)
            parameters.putShort(parameter);

        service(uuid16(0x1800),
                characteristic(uuid16(0x2A00), readWrite, NAME.getBytes()),
                characteristic(uuid16(0x2A01), readWrite, new byte[]{(byte) APPEARANCE, (byte) (APPEARANCE >> 8)}),
                characteristic(uuid16(0x2A04), read, parameters.array()),
                characteristic(uuid16(0x2AA6), read, new byte[]{1}),
                characteristic(uuid16(0x2AC9), read, new byte[]{0}));
        service(uuid16(0x1801));
        service(uuid16(0x180A),
                characteristic(uuid16(0x2A29), read, MANUFACTURER.getBytes()),
                characteristic(uuid16(0x2A25), read, SERIAL_NUMBER.getBytes()),
                characteristic(uuid16(0x2A27), read, HARDWARE_REVISION.getBytes()),
                characteristic(uuid16(0x2A26), read, FIRMWARE_REVISION.getBytes()));
        service(uuid16(0x180F), characteristic(uuid16(0x2A19), read, new byte[]{BATTERY_LEVEL}));
        service(uuid16(0x1809), characteristic(uuid16(0x2A1C), BluetoothGattCharacteristic.PROPERTY_INDICATE, null));
        service(STREAMING_SERVICE, characteristic(STREAMING_DATA, notify, null));
        service(CONTROL_POINT_SERVICE,
                characteristic(CONTROL_POINT_RX, notify, null),
                characteristic(CONTROL_POINT_TX, BluetoothGattCharacteristic.PROPERTY_WRITE, null));
        service(BALANCE_SERVICE, characteristic(BALANCE_DATA, notify, null));
        service(uuid16(0xFE59));
    }

    private void service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics)
            service.addCharacteristic(characteristic);
        services.add(service);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(value);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0)
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    /**
     * One GATT connection that the SDK opened: it stands between the platform's BluetoothGatt and
     * the SDK's callback, so that every callback reaches the SDK from the radio thread.
     */
    private class Connection extends BluetoothGattCallback {
        private final ShadowBluetoothGatt gatt;
        private final BluetoothGattCallback sdk;
        private final BluetoothGattCharacteristic controlPointRx;

        Connection(BluetoothGatt bluetoothGatt) {
            gatt = shadowOf(bluetoothGatt);
            sdk = gatt.getGattCallback();
            gatt.setGattCallback(this);
            gatt.setRssi(RSSI);
            for (BluetoothGattService service : services)
                gatt.addDiscoverableService(service);
            controlPointRx = characteristic(CONTROL_POINT_RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
            // Reported a moment later, from the radio thread, never inside connectGatt.
            radio.schedule(() -> gatt.notifyConnection(MAC), 50, TimeUnit.MILLISECONDS);
        }

        private boolean open() {
            return gatt.isConnected() && !gatt.isClosed();
        }

        private void notify(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            characteristic.setValue(value);
            sdk.onCharacteristicChanged(bluetoothGatt, characteristic);
        }

        /** Comes a moment later, as from the radio, and not at all to a client closed by then, as on a phone. */
        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
            radio.schedule(() -> {
                if (!gatt.isClosed())
                    sdk.onConnectionStateChange(bluetoothGatt, status, newState);
            }, 20, TimeUnit.MILLISECONDS);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
            radio.execute(() -> sdk.onServicesDiscovered(bluetoothGatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            radio.execute(() -> sdk.onCharacteristicRead(bluetoothGatt, characteristic, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt bluetoothGatt, int rssi, int status) {
            radio.execute(() -> sdk.onReadRemoteRssi(bluetoothGatt, rssi, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            final byte[] written = characteristic.getValue().clone();
            radio.execute(() -> {
                sdk.onCharacteristicWrite(bluetoothGatt, characteristic, status);
                if (characteristic.getUuid().equals(CONTROL_POINT_TX)) {
                    for (byte[] reply : sensor.answer(written))
                        notify(bluetoothGatt, controlPointRx, reply);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int status) {
            final UUID uuid = descriptor.getCharacteristic().getUuid();
            final boolean enabled = !Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            radio.execute(() -> {
                sdk.onDescriptorWrite(bluetoothGatt, descriptor, status);
                if (!enabled)
                    return;
                if (uuid.equals(uuid16(0x2A1C))) {
                    // Flags, then the IEEE-11073 float: 24-bit mantissa 365, exponent -1.
                    notify(bluetoothGatt, descriptor.getCharacteristic(), new byte[]{0x00, 0x6D, 0x01, 0x00, (byte) 0xFF});
                } else if (uuid.equals(STREAMING_DATA) || uuid.equals(BALANCE_DATA)) {
                    stream(bluetoothGatt, descriptor.getCharacteristic(), uuid.equals(BALANCE_DATA));
                }
            });
        }

        /**
         * Sends a 20-byte packet each sampling period of channel 0 until the connection closes. The
         * tick counts up from 1; channel 0's sample is the tick modulo 1024.
         */
        private void stream(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, boolean balance) {
            final int[] tick = {0};
            final ScheduledFuture<?>[] task = new ScheduledFuture<?>[1];
            task[0] = radio.scheduleAtFixedRate(() -> {
                if (!open()) {
                    task[0].cancel(false);
                    return;
                }
                tick[0]++;
                notify(bluetoothGatt, characteristic, packet(balance ? 0x02 : sensor.channels[0][1], tick[0]));
            }, 0, sensor.channels[0][0] & 0xFF, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * A packet as the decoders read it: protocol id in the high nibble of byte 0, range indexes 0
     * in byte 1, tick in bytes 2-3 (little-endian), channel 0's 10-bit sample in bytes 5-6.
     */
    public static byte[] packet(int protocol, int tick) {
        byte[] packet = new byte[20];
        packet[0] = (byte) (protocol << 4);
        packet[2] = (byte) tick;
        packet[3] = (byte) (tick >> 8);
        int sample = tick % 1024;
        packet[5] = (byte) (sample >> 2);
        packet[6] = (byte) ((sample & 0x03) << 6);
        return packet;
    }

    /**
     * The sensor's state behind the control point. Replies have the form the command classes parse:
     * the 2-byte command id, 0x08 and the data; 0x15 and a reason for a NACK; 0x09 and a code for an
     * error.
     */
    public static class Sensor {
        /** Accelerometer, gyroscope and magnetometer: sampling rate and range each. */
        public final short[][] motionSensors = new short[3][];
        public final short[] magnetometerCalibration = new short[3];
        /** Per channel: sampling period, protocol id, flags (bit 0 enabled, bit 2 store, bit 3 send). */
        public final byte[][] channels = new byte[3][];
        public short fastAdvertisingTimeout = 30, slowAdvertisingTimeout = 300;
        public final byte[] wakeUpSources = new byte[3];
        public final byte[] eeprom = new byte[256];
        public boolean eepromAcquired, hapticAcquired, hapticInitialized, motorOn, ledEnabled = true;
        public byte[] ledPattern = new byte[5];
        public byte[] motorPattern = new byte[4];
        /** Octet 0 bit 0 charging, bit 2 charging completed; octet 2 bit 0 connected via BLE. */
        public final byte[] systemStatus = {0x01, 0x01, 0x03, 0x00};

        private static final short[][] MOTION_SENSOR_DEFAULTS = {{104, 4}, {104, 500}, {20, 4}};

        Sensor() {
            restoreDefaults();
        }

        private void restoreDefaults() {
            for (int sensor = 0; sensor < 3; sensor++) {
                motionSensors[sensor] = MOTION_SENSOR_DEFAULTS[sensor].clone();
                restoreChannel(sensor);
            }
        }

        private void restoreChannel(int channel) {
            // As ChannelSettings: H20, enabled and sent via BLE, 20 ms.
            channels[channel] = new byte[]{20, 0x02, 0x09};
        }

        private static short toShort(byte[] bytes, int offset) {
            return (short) (((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF));
        }

        synchronized List<byte[]> answer(byte[] command) {
            byte[] header = {command[0], command[1]};
            int function = command[2] & 0xFF;
            ByteBuffer data = ByteBuffer.allocate(17);
            List<byte[]> replies = new ArrayList<>();
            byte type = 0x08;
            switch (command[0]) {
                case 0x01:
                    if (command[1] == 0x01) {
                        data.put((byte) PROTOCOL_VERSION);
                    } else if (command[1] == 0x02) {
                        data.put(systemStatus);
                    } else if (command[1] == 0x03) {
                        restoreDefaults();
                    } else if (command[1] == 0x05) {
                        return replies;
                    } else if (command[1] == 0x06 && function == 0x01) {
                        data.order(ByteOrder.LITTLE_ENDIAN).putShort(fastAdvertisingTimeout).putShort(slowAdvertisingTimeout);
                    } else if (command[1] == 0x06) {
                        fastAdvertisingTimeout = toShort(command, 3);
                        slowAdvertisingTimeout = toShort(command, 5);
                    } else if (command[1] == 0x07) {
                        System.arraycopy(command, 3, wakeUpSources, 0, 3);
                    }
                    break;
                case 0x02:
                    if (command[1] == 0x03)
                        ledPattern = Arrays.copyOfRange(command, 2, 7);
                    else
                        ledEnabled = command[1] == 0x02;
                    break;
                case 0x03:
                    short[] motionSensor = motionSensors[command[1] - 1];
                    if (function == 0x01 || function == 0x03) {
                        data.putShort(motionSensor[function / 2]);
                    } else if (function == 0x02 || function == 0x04) {
                        motionSensor[function / 2 - 1] = toShort(command, 3);
                    } else if (function == 0x05) {
                        motionSensors[command[1] - 1] = MOTION_SENSOR_DEFAULTS[command[1] - 1].clone();
                    } else if (function == 0x06) {
                        for (short value : magnetometerCalibration)
                            data.putShort(value);
                    } else if (function == 0x07) {
                        for (int i = 0; i < 3; i++)
                            magnetometerCalibration[i] = toShort(command, 3 + 2 * i);
                    } else if (function == 0x08) {
                        // Calibration accepted, then its result: X offset 8, Y offset 100.
                        replies.add(header(header, type));
                        data.put((byte) 8).put((byte) 100);
                    }
                    break;
                case 0x04:
                    byte[] channel = channels[command[1] - 1];
                    if (function == 0x01) {
                        data.put(channel);
                    } else if (function == 0x02) {
                        System.arraycopy(command, 3, channel, 0, 3);
                    } else if (function == 0x03) {
                        restoreChannel(command[1] - 1);
                    } else if (function == 0x04) {
                        channel[1] = command[3];
                    } else if (function == 0x05) {
                        channel[0] = command[3];
                    } else {
                        // Enable (0x06) is bit 0, send (0x07) bit 3, store (0x08) bit 2.
                        int bit = function == 0x06 ? 0x01 : function == 0x07 ? 0x08 : 0x04;
                        channel[2] = (byte) (command[3] != 0 ? channel[2] | bit : channel[2] & ~bit);
                    }
                    break;
                case 0x05:
                    // Reads and writes carry offset and length where other commands have their function.
                    int offset = command[2] & 0xFF, length = command[3] & 0xFF;
                    if (command[1] == 0x03) {
                        eepromAcquired = true;
                        data.put((byte) 0x01);
                    } else if (command[1] == 0x04) {
                        eepromAcquired = false;
                    } else if (!eepromAcquired) {
                        type = 0x09;
                        data.put((byte) 0x03);
                    } else if (command[1] == 0x01) {
                        data.put(eeprom, offset, length);
                    } else {
                        System.arraycopy(command, 4, eeprom, offset, length);
                    }
                    break;
                case 0x06:
                    if (command[1] == 0x02) {
                        hapticAcquired = true;
                        data.put((byte) 0x00).put((byte) 0xE0);
                    } else if (command[1] == 0x03) {
                        hapticAcquired = hapticInitialized = motorOn = false;
                    } else if (command[1] == 0x01) {
                        // Code 0 initialized, 1 no driver (not acquired).
                        hapticInitialized = hapticAcquired;
                        data.put((byte) (hapticAcquired ? 0x00 : 0x01));
                    } else if (!hapticInitialized) {
                        type = 0x15;
                        data.put((byte) 0xF1);
                    } else {
                        motorOn = command[1] == 0x04;
                        if (motorOn)
                            motorPattern = Arrays.copyOfRange(command, 2, 6);
                    }
                    break;
                default:
                    type = 0x15;
                    data.put((byte) 0xF3);
            }
            byte[] reply = header(header, type);
            replies.add(ByteBuffer.allocate(reply.length + data.position()).put(reply).put(data.array(), 0, data.position()).array());
            return replies;
        }

        private static byte[] header(byte[] header, byte type) {
            return new byte[]{header[0], header[1], type};
        }
    }
}
