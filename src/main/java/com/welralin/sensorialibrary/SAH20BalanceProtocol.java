/*
 * Decodes one H20 packet into a new SADataPoint. The bit layout matches SAH20Protocol: channels 0
 * to 2 and the motion axes come from 10-bit fields in bytes 5 to 19, channel 3 is built from bytes
 * 0 and 4, and the tick is 18 bits. This decoder differs in three ways. It fixes the accelerometer
 * range index at 0 and the gyroscope index at 3, it converts through gyroToFloat2 and
 * magnetToFloat2, and it leaves gaussRangeIndex unchanged. It claims the same first-byte ID, 2.
 */
package com.welralin.sensorialibrary;

import android.util.Log;

class SAH20BalanceProtocol extends SAWelralinStreamingProtocols {
    SAH20BalanceProtocol(DataPointEvent cb, short sp) {
        super(cb, sp);
        TAG = SAH20BalanceProtocol.class.getSimpleName();

    }

    @Override
    void analyze(byte[] anArray, long aTimestamp) {
        // A new point is made for each packet, and bytes up to index 19 must be present.
        dataPoint = new SADataPoint(aTimestamp);

        dataPoint.protocolType = ProtocolType.H20;

        setSamplingFrequency(anArray);

        dataPoint.channels[0] = (short) (0b0000001111111111 & (((anArray[5] & 255) << 2 | (anArray[6] & 255) >>> 6)));
        dataPoint.channels[1] = (short) (0b0000001111111111 & (((anArray[6] & 255) << 4 | (anArray[7] & 255) >>> 4)));
        dataPoint.channels[2] = (short) (0b0000001111111111 & (((anArray[7] & 255) << 6 | (anArray[8] & 255) >>> 2)));
        // By precedence this is the masked low nibble of byte 0 at bits 6 to 9, OR the low six
        // bits of byte 4. Bytes 0x2B and 0x15 give 704 + 21 = 725.
        dataPoint.channels[3] = (short) ((0b0000001111111111 & ((anArray[0] & 255) << 6) | anArray[4] & 0b111111));

        dataPoint.channels[4] = (short) (0b0000001111111111 & ((0)));
        dataPoint.channels[5] = (short) (0b0000001111111111 & ((0)));
        dataPoint.channels[6] = (short) (0b0000001111111111 & (0));
        dataPoint.channels[7] = (short) (0b0000001111111111 & (0));

        // This index is fixed rather than read from the packet, so every packet is scaled with
        // range index 0.
        gRangeIndex = 0;
        dataPoint.accelerometer[0] = accelToFloat(gRangeIndex, (short) (0b0000001111111111 & (((anArray[12] & 255) << 6 | (anArray[13] & 255) >>> 2))));
        dataPoint.accelerometer[1] = accelToFloat(gRangeIndex, (short) (0b0000001111111111 & (((anArray[13] & 255) << 8 | (anArray[14] & 255)))));
        dataPoint.accelerometer[2] = accelToFloat(gRangeIndex, (short) (0b0000001111111111 & (((anArray[15] & 255) << 2 | (anArray[16] & 255) >>> 6))));

        // The gyroscope index is likewise constant, at 3, whatever the packet holds.
        dpsRangeIndex = 3;
        dataPoint.gyroscope[0] = gyroToFloat2(dpsRangeIndex, (short) (0b0000001111111111 & (((anArray[16] & 255) << 4 | (anArray[17] & 255) >>> 4))));
        dataPoint.gyroscope[1] = gyroToFloat2(dpsRangeIndex, (short) (0b0000001111111111 & (((anArray[17] & 255) << 6 | (anArray[18] & 255) >>> 2))));
        dataPoint.gyroscope[2] = gyroToFloat2(dpsRangeIndex, (short) (0b0000001111111111 & (((anArray[18] & 255) << 8 | (anArray[19] & 255)))));


        // No range index is passed here.
        dataPoint.magnetometer[0] = magnetToFloat2((short) (0b0000001111111111 & (((anArray[8] & 255) << 8 | (anArray[9] & 255)))));
        dataPoint.magnetometer[1] = magnetToFloat2((short) (0b0000001111111111 & (((anArray[10] & 255) << 2 | (anArray[11] & 255) >>> 6))));
        dataPoint.magnetometer[2] = magnetToFloat2((short) (0b0000001111111111 & (((anArray[11] & 255) << 4 | (anArray[12] & 255) >>> 4))));

        // The top two bits of byte 4 land at bits 16 and 17, since its low six bits belong to
        // channel 3. Bytes 0x01, 0x02 and 0xC0 give 0x30201.
        dataPoint.tick = (anArray[2] & 0b11111111) |
                (anArray[3] & 0b11111111) << 8 |
                (anArray[4] & 0b11000000) << 10;

        setTicksLost();
        didUpdateData();
    }


    @Override
    void setCommandLog(String logString) {
        WelralinSdk.SdkLog(Log.DEBUG, TAG, logString);
    }

    @Override
    protected boolean isMyCharacteristic(WelralinGattCharacteristic aCharacteristic) {
        byte[] aCharValue = aCharacteristic.getValue();
        int charID = (0b11110000 & aCharValue[0]) >>> 4;
        // This matches when the first byte's upper nibble is 2, for example 0x2B.
        return (charID == 2) && super.isMyCharacteristic(aCharacteristic);
    }
}
