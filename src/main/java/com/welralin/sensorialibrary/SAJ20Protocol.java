/*
 * Decodes one streamed J20 packet into a new SADataPoint with the same step order and 10-bit field
 * layout as the I20 parser, ending with setTicksLost and didUpdateData. It differs in that only
 * channels 1, 3 and 6 are filled, byte 0 feeds no channel, the tick uses all of byte 4, and
 * isMyCharacteristic expects an upper nibble of 4 in the first byte.
 */
package com.welralin.sensorialibrary;

import android.util.Log;

/**
 * @brief Streaming processing class. Used to parse the J20 protocol.
 *
 */
class SAJ20Protocol  extends SAWelralinStreamingProtocols {
    SAJ20Protocol(DataPointEvent _event, short _samplingFrequency) {
        super(_event, _samplingFrequency);
        // TAG is inherited; setting it here labels setCommandLog messages with this class's simple
        // name.
        TAG = SAJ20Protocol.class.getSimpleName();
    }


    // J20 protocol: decodes 10-bit channel, accelerometer, gyroscope and magnetometer values from the packet
    void analyze(byte[] packet, long timestamp) {
        dataPoint = new SADataPoint(timestamp);
        dataPoint.protocolType = ProtocolType.J20;

        setSamplingFrequency(packet);

        // Channels data
        dataPoint.channels[0] = 0;
        // Channels 1, 3 and 6 take the three 10-bit fields packed in bytes 5–8; every other
        // channel is forced to 0.
        dataPoint.channels[1] = (short)((((packet[5] & 0xff) << 2 | (packet[6] & 0xff) >>> 6)) & 0x03ff);
        dataPoint.channels[2] = 0;
        dataPoint.channels[3] = (short)((((packet[6] & 0xff) << 4 | (packet[7] & 0xff) >>> 4)) & 0x03ff);
        dataPoint.channels[4] = 0;
        dataPoint.channels[5] = 0;
        dataPoint.channels[6] = (short)((((packet[7] & 0xff) << 6 | (packet[8] & 0xff) >>> 2)) & 0x03ff);
        dataPoint.channels[7] = 0;

        // Accelerometer data
        gRangeIndex = getAccelerometerRangeIndex(packet);
        dataPoint.accelerometer[0] = accelToFloat(gRangeIndex, (short)((((packet[12] & 0xff) << 6 | (packet[13] & 0xff) >>> 2)) & 0x03ff));
        dataPoint.accelerometer[1] = accelToFloat(gRangeIndex, (short)((((packet[13] & 0xff) << 8 | (packet[14] & 0xff))) & 0x03ff));
        dataPoint.accelerometer[2] = accelToFloat(gRangeIndex, (short)((((packet[15] & 0xff) << 2 | (packet[16] & 0xff) >>> 6)) & 0x03ff));

        // Gyroscope data
        dpsRangeIndex = getGyroscopeRangeIndex(packet);
        dataPoint.gyroscope[0] = gyroToFloat(dpsRangeIndex, (short)((((packet[16] & 0xff) << 4 | (packet[17] & 0xff) >>> 4)) & 0x03ff));
        dataPoint.gyroscope[1] = gyroToFloat(dpsRangeIndex, (short)((((packet[17] & 0xff) << 6 | (packet[18] & 0xff) >>> 2)) & 0x03ff));
        dataPoint.gyroscope[2] = gyroToFloat(dpsRangeIndex, (short)((((packet[18] & 0xff) << 8 | (packet[19] & 0xff))) & 0x03ff));

        // Magnetometer data
        gaussRangeIndex = getMagnetometerRangeIndex(packet);
        // Magnetometer x is the fourth field of the bytes 5–9 group: the low two bits of byte 8,
        // whose upper six bits end channel 6, followed by all of byte 9.
        dataPoint.magnetometer[0] = magnetToFloat(gaussRangeIndex, (short)((((packet[8] & 0xff) << 8 | (packet[9] & 0xff))) & 0x03ff));
        dataPoint.magnetometer[1] = magnetToFloat(gaussRangeIndex, (short)((((packet[10] & 0xff) << 2 | (packet[11] & 0xff) >>> 6)) & 0x03ff));
        dataPoint.magnetometer[2] = magnetToFloat(gaussRangeIndex, (short)((((packet[11] & 0xff) << 4 | (packet[12] & 0xff) >>> 4)) & 0x03ff));

        // Tick
        dataPoint.tick = (packet[2] & 0xff) | (packet[3] & 0xff) << 8 | (packet[4] & 0xff) << 16;

        // The tick is 24 bits here, with bytes 2, 3 and 4 as its low, middle and high byte; e.g.
        // 0x10, 0x00, 0x01 give 16 + 65536 = 65552.
        setTicksLost();

        didUpdateData();
    }

    void setCommandLog(String msg) {WelralinSdk.SdkLog(Log.DEBUG, TAG, msg); }


    /**
     * Checks if the protocol is the same as the characteristic's.
     * @param characteristic characteristic to check
     * @return true if the characteristic is of the same protocol
     */
    protected boolean isMyCharacteristic(WelralinGattCharacteristic characteristic)
    {
        // Masking with 0x0F keeps only the upper nibble of the sign-extended first byte, so 0x4A
        // passes and an I20 value such as 0x3A does not.
        return (((characteristic.getValue()[0] >>> 4) & 0x0F) == 0x04) && super.isMyCharacteristic(characteristic);
    }

}
