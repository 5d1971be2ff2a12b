/*
 * Decodes one streamed I20 packet into a new SADataPoint. analyze reads the sampling frequency and
 * range indexes from the packet and unpacks big-endian 10-bit fields, converting sensor fields
 * through accelToFloat, gyroToFloat and magnetToFloat before calling setTicksLost and
 * didUpdateData. Bytes 5–9, 10–14 and 15–19 each hold four back-to-back 10-bit values: channels
 * 0–2 and magnetometer x; magnetometer y, z and accelerometer x, y; and accelerometer z and
 * gyroscope x–z.
 */
package com.welralin.sensorialibrary;

import android.util.Log;

/**
 * @brief Streaming processing class. Used to parse the I20 protocol.
 *
 */
class SAI20Protocol extends SAWelralinStreamingProtocols {
    SAI20Protocol(DataPointEvent _event, short _samplingFrequency) {
        super(_event, _samplingFrequency);
        // TAG is inherited; assigning it here makes setCommandLog label its messages with this
        // class's simple name.
        TAG = SAI20Protocol.class.getSimpleName();
    }


    // I20 protocol: decodes 10-bit channel, accelerometer, gyroscope and magnetometer values from the packet
    void analyze(byte[] packet, long timestamp) {
        dataPoint = new SADataPoint(timestamp);
        dataPoint.protocolType = ProtocolType.I20;

        setSamplingFrequency(packet);

        // Channels data
        dataPoint.channels[0] = (short)(((packet[5] & 0xff) << 2 | (packet[6] & 0xff) >>> 6) & 0x03ff);
        // Each field takes the low bits of one byte as its high bits and the top bits of the next
        // byte as its low bits; e.g. for channel 0, packet[5]=0xAB and packet[6]=0xC0 give 0x2AC |
        // 0x3 = 687.
        dataPoint.channels[1] = (short)(((packet[6] & 0xff) << 4 | (packet[7] & 0xff) >>> 4) & 0x03ff);
        dataPoint.channels[2] = (short)(((packet[7] & 0xff) << 6 | (packet[8] & 0xff) >>> 2) & 0x03ff);
        // Channel 3 is not one of the packed fields: the low nibble of byte 0 becomes bits 6–9 and
        // the low six bits of byte 4 become bits 0–5, while the upper nibble of byte 0 is the
        // value isMyCharacteristic checks.
        dataPoint.channels[3] = (short)(((packet[0] & 0xff) << 6 | (packet[4] & 0x3f)) & 0x03ff);

        dataPoint.channels[4] = 0;
        dataPoint.channels[5] = 0;
        dataPoint.channels[6] = 0;
        dataPoint.channels[7] = 0;

        // Gravity data
        gRangeIndex = getAccelerometerRangeIndex(packet);
        dataPoint.accelerometer[0] = accelToFloat(gRangeIndex, (short)((((packet[12] & 0xff) << 6 | (packet[13] & 0xff) >>> 2)) & 0x03ff));
        dataPoint.accelerometer[1] = accelToFloat(gRangeIndex, (short)((((packet[13] & 0xff) << 8 | (packet[14] & 0xff))) & 0x03ff));
        dataPoint.accelerometer[2] = accelToFloat(gRangeIndex, (short)((((packet[15] & 0xff) << 2 | (packet[16] & 0xff) >>> 6)) & 0x03ff));

        // Rotation data
        dpsRangeIndex = getGyroscopeRangeIndex(packet);
        dataPoint.gyroscope[0] = gyroToFloat(dpsRangeIndex, (short)((((packet[16] & 0xff) << 4 | (packet[17] & 0xff) >>> 4)) & 0x03ff));
        dataPoint.gyroscope[1] = gyroToFloat(dpsRangeIndex, (short)((((packet[17] & 0xff) << 6 | (packet[18] & 0xff) >>> 2)) & 0x03ff));
        dataPoint.gyroscope[2] = gyroToFloat(dpsRangeIndex, (short)((((packet[18] & 0xff) << 8 | (packet[19] & 0xff))) & 0x03ff));

        // Magneto data
        gaussRangeIndex = getMagnetometerRangeIndex(packet);
        dataPoint.magnetometer[0] = magnetToFloat(gaussRangeIndex, (short)((((packet[8] & 0xff) << 8 | (packet[9] & 0xff))) & 0x03ff));
        dataPoint.magnetometer[1] = magnetToFloat(gaussRangeIndex, (short)((((packet[10] & 0xff) << 2 | (packet[11] & 0xff)  >>> 6)) & 0x03ff));
        dataPoint.magnetometer[2] = magnetToFloat(gaussRangeIndex, (short)((((packet[11] & 0xff) << 4 | (packet[12] & 0xff) >>> 4)) & 0x03ff));

        // Tick
        dataPoint.tick = (packet[2] & 0xff) |
                         (packet[3] & 0xff) << 8  |
                         (packet[4] & 0xC0) << 10;

        // The tick built above is 18 bits wide: bytes 2 and 3 give bits 0–15, and the top two bits
        // of byte 4, shifted by 10, give bits 16–17; setTicksLost runs only after it is assigned.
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
        // After >>> 4, masking with 0x0F keeps just the upper nibble even when the byte is
        // negative, so a first byte of 0x3A matches and 0x4A does not.
        return (((characteristic.getValue()[0] >>> 4) & 0x0F) == 0x03) && super.isMyCharacteristic(characteristic);
    }

}
