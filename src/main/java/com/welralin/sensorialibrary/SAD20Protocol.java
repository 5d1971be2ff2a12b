/*
 * Decodes one D20 streaming packet into a fresh SADataPoint with eight 10-bit channels, three
 * 10-bit accelerometer axes scaled by the packet's range index, and a 24-bit tick, then passes the
 * point on through didUpdateData. isMyCharacteristic filters packets by the high nibble of byte 0
 * before deferring to the parent check.
 */
package com.welralin.sensorialibrary;

import android.util.Log;

/**
 * handle D20 protocol
 */
class SAD20Protocol extends SAWelralinStreamingProtocols
{
	SAD20Protocol(DataPointEvent dataPointEvent, short samplingPeriodMs) {
        //specific name for logging
		super(dataPointEvent, samplingPeriodMs);
        TAG = SAD20Protocol.class.getSimpleName();
    }

	@Override
	void setCommandLog(String cmdLog) {
		WelralinSdk.SdkLog(Log.DEBUG, TAG, cmdLog);
	}

	@Override
	void analyze(byte[] aValue, long timestamp)
	{
		// Indices up to 18 are read below, so a packet shorter than 19 bytes throws
		// ArrayIndexOutOfBoundsException.
		dataPoint = new SADataPoint(timestamp);
		dataPoint.protocolType = ProtocolType.D20;

		//set sampling frequency according to HR sampling rate
		setSamplingFrequency(aValue);

		// Four 10-bit values are packed into five bytes, and each later channel moves the split
		// two bits right; channel 0 takes byte 5 and the top two bits of byte 6, so 0xAB and 0xC0
		// give 0x2AC | 0x3 = 687.
		dataPoint.channels[0] = (short)((((aValue[5] & 0xff) << 2) |   (((aValue[6] & 0xFF) >>> 6))) & (0x3FF));
		dataPoint.channels[1] = (short)((((aValue[6] & 0xff) << 4) |   (((aValue[7] & 0xFF) >>> 4))) & (0x3FF));
		dataPoint.channels[2] = (short)((((aValue[7] & 0xff) << 6) |   (((aValue[8] & 0xFF) >>> 2))) & (0x3FF));
		dataPoint.channels[3] = (short)((((aValue[8] & 0xff) << 8) |   (((aValue[9] & 0xFF)))) & (0x3FF));
		dataPoint.channels[4] = (short)((((aValue[10] & 0xff) << 2) |   (((aValue[11] & 0xFF) >>> 6))) & (0x3FF));
		dataPoint.channels[5] = (short)((((aValue[11] & 0xff) << 4) |   (((aValue[12] & 0xFF) >>> 4))) & (0x3FF));
		dataPoint.channels[6] = (short)((((aValue[12] & 0xff) << 6) |   (((aValue[13] & 0xFF) >>> 2))) & (0x3FF));
		dataPoint.channels[7] = (short)((((aValue[13] & 0xff) << 8) |   (((aValue[14] & 0xFF)))) & (0x3FF));

		gRangeIndex = getAccelerometerRangeIndex(aValue);

		//break accelerometers
		dataPoint.accelerometer[0] = accelToFloat(gRangeIndex,(short)((((aValue[15] & 0xff) << 2) |   (((aValue[16] & 0xFF) >>> 6))) & (0x3FF)));
		dataPoint.accelerometer[1] = accelToFloat(gRangeIndex,(short)((((aValue[16] & 0xff) << 4) |   (((aValue[17] & 0xFF) >>> 4))) & (0x3FF)));
		dataPoint.accelerometer[2] = accelToFloat(gRangeIndex,(short)((((aValue[17] & 0xff) << 6) |   (((aValue[18] & 0xFF) >>> 2))) & (0x3FF)));

		// Tick is little-endian over bytes 2 to 4, so it wraps after 2^24 counts; it is assigned
		// before setTicksLost and didUpdateData are called.
		dataPoint.tick = ((aValue[2] & 0xff)) | ((aValue[3] & 0xff) << 8) | ((aValue[4] & 0xff) << 16);

		setTicksLost();

		didUpdateData();
	}



	@Override
	protected boolean isMyCharacteristic(WelralinGattCharacteristic welralinGattCharacteristic) {
        // A D20 packet has 13 (0xD) in the high nibble of byte 0.
        int cmd1 = (welralinGattCharacteristic.getValue()[0] >>> 4) & 0xF;
        return cmd1 == 13 && super.isMyCharacteristic(welralinGattCharacteristic);
    }
}
