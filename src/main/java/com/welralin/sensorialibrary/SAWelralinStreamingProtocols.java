/*
 * Base for streaming-protocol decoders that read 20-byte packets from the characteristic with
 * 16-bit UUID 0x0003. readDataPoint blocks in a loop on incoming characteristics, reports packets
 * of the wrong length, passes the rest to the subclass's analyze, and returns on ERROR_STOP.
 * analyze fills dataPoint using the range-index and conversion helpers and setTicksLost.
 * didUpdateData then hands the point to the DataPointEvent delegate kept in value.
 */
package com.welralin.sensorialibrary;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Locale;

abstract class SAWelralinStreamingProtocols extends SACommand {

    interface DataPointEvent {
        void onReceiveDataPoint(SADataPoint aDataPoint);

        void onReceiveDataPoint(SADataPoint aDataPoint, SAErrors aError);

        void onReceiveDataPoint(SADataPoint aDataPoint, SAErrors aError, Object res);
    }

    protected String TAG;
    protected SADataPoint dataPoint = null;
    protected int gRangeIndex = 0;
    protected int dpsRangeIndex = 0;
    protected int gaussRangeIndex = 0;

    private int actualSamplingRate = 0;
    private int oneSecondPacketCount = 0;
    private long oneSecondStartMillis = 0;
    private int nominalSamplingRate = 0;
    private int lastTick = 0;

    /**
     * The nominal rate is derived once from the period in milliseconds: 10 gives 100, 3 gives 333
     * after integer division, and 0 throws ArithmeticException.
     */
    SAWelralinStreamingProtocols(DataPointEvent delegate, short nominalSamplingPeriod) {
        super(SACommand.Command.GeneralStreamingProtocol.getNumVal(), delegate);
        nominalSamplingRate = 1000 / nominalSamplingPeriod;
    }

    void readDataPoint() {
        BluetoothGattCharacteristic characteristic = null;

        // Reset on every call, so the loop can be entered again after an earlier stop.
        terminated = false;
        while (true) {
            characteristic = waitForCharacteristic(false);
            if (characteristic != null) {
                if (!isInternalError()) {
                    byte[] data = characteristic.getValue();

                    // Any length other than 20 is reported with the actual length as the extra
                    // argument, and the loop moves on to the next packet.
                    if (data.length != 20) {
                        ((DataPointEvent) value).onReceiveDataPoint(null,
                                SAErrors.ERROR_UNEXPECTED_PROTOCOL_LENGTH,
                                data.length);
                        continue;
                    }
                    analyze(data, System.currentTimeMillis());

                } else if (getLastError() != SAErrors.ERROR_TIMEOUT) {
                    ((DataPointEvent) value).onReceiveDataPoint(null, getLastError());
                }
            } else {
                // A null characteristic ends the loop only on ERROR_STOP; for any other error it
                // waits again.
                if (getLastError() == SAErrors.ERROR_STOP) {
                    stopped();
                    return;
                }
            }
        }
    }


    abstract void analyze(byte[] data, long systemTime);

    abstract void setCommandLog(String log);

    protected void setSamplingFrequency(byte b[]) {
        dataPoint.samplingFrequency = nominalSamplingRate;
    }

    /**
     * b[1] packs three 2-bit range indexes: accelerometer in bits 2-3, gyroscope in bits 4-5,
     * magnetometer in bits 6-7. For 0xB4 these give 1, 3 and 2; the mask removes the sign
     * extension of the byte.
     */
    protected int getAccelerometerRangeIndex(byte b[]) {
        return (b[1] >>> 2) & 0x03;
    }

    protected int getGyroscopeRangeIndex(byte b[]) {
        return (b[1] >>> 4) & 0x03;
    }

    protected int getMagnetometerRangeIndex(byte b[]) {
        return (b[1] >>> 6) & 0x03;
    }

    /**
     * A lastTick of 0 means no earlier packet, so the first packet, or any packet after a tick of
     * 0, is not counted as a gap.
     */
    protected void setTicksLost() {
        if (lastTick != 0) {
            final int tickLost;
            // The gap between consecutive ticks, minus one: ticks 10 then 13 mean two packets
            // lost. A repeated or wrapped tick gives zero or less and adds nothing.
            tickLost = dataPoint.tick - lastTick - 1;
            if (tickLost > 0) {
                setCommandLog(String.format(Locale.US, "Packets lost: %d", tickLost));
                dataPoint.packetsLost += tickLost;
            }
        }
        lastTick = dataPoint.tick;

        {
            // actual sampling rate is the packet count of the last full second
            if ((dataPoint.getTimestamp() - oneSecondStartMillis) > 1000) {
                oneSecondStartMillis = dataPoint.getTimestamp();
                actualSamplingRate = oneSecondPacketCount;
                oneSecondPacketCount = 0;
            }
            dataPoint.actualSamplingFrequency = actualSamplingRate;
            oneSecondPacketCount++;
        }
    }

    /**
     * Decodes a 10-bit two's-complement count: values below 512 stay as they are, others become
     * value - 1024. For example, 1000 gives -24, and at index 0 that is about -0.09375. The index
     * must be 0 to 3.
     */
    protected float accelToFloat(int rangeIndex, short value) {
        float[] gConst = new float[]{0.003906253F, 0.00781248F, 0.015625024F, 0.031249983F};
        return gConst[rangeIndex] * (value < 512 ? (value) : (-(1024 - value)));
    }

    /**
     * Each range step doubles the scale: count 100 gives 56.0 at index 0 and 448.0 at index 3.
     */
    protected float gyroToFloat(int rangeIndex, short value) {
        float[] dpsConst = new float[]{0.56F, 1.12F, 2.24F, 4.48F};

        return dpsConst[rangeIndex] * (value < 512 ? (value) : (-(1024 - value)));
    }

    protected float gyroToFloat2(int rangeIndex, short value) {
        float[] rpsConst = new float[]{0.48828125F, 0.9765625F, 1.953125F, 3.90625F};
        return rpsConst[rangeIndex] * (value < 512 ? (value) : (-(1024 - value)));
    }

    /**
     * The scale grows linearly with the index: 146/15625, about 0.00934 per count at index 0, up
     * to 584/15625 at index 3.
     */
    protected float magnetToFloat(int rangeIndex, short value) {
        float[] uTeslaConst = new float[]{146.0f / 15625.0f, 292.0f / 15625.0f, 438.0f / 15625.0f, 584.0f / 15625.0f};
        return uTeslaConst[rangeIndex] * (value < 512 ? value : (-(1024 - value)));
    }

    /**
     * Uses a fixed 0.384 per count whatever the range, so 10 gives 3.84 and 1014 gives -3.84.
     */
    protected float magnetToFloat2(short value) {
        return 38.4F * (value < 512 ? value : (-(1024 - value))) * 0.01F;
    }

    protected void didUpdateData() {
        ((DataPointEvent) value).onReceiveDataPoint(dataPoint);
    }


    /**
     * Compared with the 16-bit short form of the characteristic UUID.
     */
    protected final short myCharacteristic = 0x0003;

    @Override
    protected boolean isMyCharacteristic(WelralinGattCharacteristic characteristic) {
        // Any characteristic with this short UUID is accepted, whatever its payload; the length is
        // checked later in readDataPoint.
        Long uuid16bit = BluetoothUtils.get16BitBluetoothUUID(characteristic.getUuid());
        return myCharacteristic == uuid16bit.shortValue();
    }
}
