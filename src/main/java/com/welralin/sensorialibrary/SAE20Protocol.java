/*
 * Turns one E20 streaming packet into a new SADataPoint and hands it on. Bytes 5 to 19 hold twelve
 * 10-bit fields packed back to back: channels 0 to 5, then three accelerometer axes, then three
 * gyroscope axes. Bytes 2 to 4 hold a 24-bit tick, and the magnetometer and channels 6 and 7 are
 * zeroed. The base class reads the sampling frequency and range indexes from the same packet, and
 * setTicksLost and then didUpdateData run last.
 */
package com.welralin.sensorialibrary;

import android.util.Log;

class SAE20Protocol extends SAWelralinStreamingProtocols
{
	SAE20Protocol( DataPointEvent cb, short sp )
	{
		super( cb, sp );
		TAG = SAE20Protocol.class.getSimpleName();
	}

	@Override
	void analyze( byte[] anArray, long aTimestamp )
	{
		// A new point is made for each packet, so no value from the previous packet survives. The
		// array needs at least 20 bytes, since index 19 is read.
		dataPoint = new SADataPoint( aTimestamp );

		dataPoint.protocolType = ProtocolType.E20;

		setSamplingFrequency( anArray );

		// Each & 255 stops a negative byte from sign-extending. Channel 0 is byte 5 shifted up
		// two, plus the top two bits of byte 6: 0xFF and 0xC0 give 1020 | 3 = 1023.
		dataPoint.channels[0] = (short) ( 0b0000001111111111 & (( ( anArray[5] & 255 ) << 2 | ( anArray[6] & 255 ) >>> 6 ) ) );
		dataPoint.channels[1] = (short) ( 0b0000001111111111 & (( ( anArray[6] & 255 ) << 4 | ( anArray[7] & 255 ) >>> 4 ) ) );
		dataPoint.channels[2] = (short) ( 0b0000001111111111 & (( ( anArray[7] & 255 ) << 6 | ( anArray[8] & 255 ) >>> 2 ) ) );
		// The mask keeps only the low two bits of byte 8 and all of byte 9, which closes the
		// 40-bit group in bytes 5 to 9.
		dataPoint.channels[3] = (short) ( 0b0000001111111111 & (( ( anArray[8] & 255 ) << 8 | ( anArray[9] & 255 ) ) ) );

		dataPoint.channels[4] = (short) ( 0b0000001111111111 & (( ( anArray[10] & 255 ) << 2 | ( anArray[11] & 255 ) >>> 6 ) ) );
		dataPoint.channels[5] = (short) ( 0b0000001111111111 & (( ( anArray[11] & 255 ) << 4 | ( anArray[12] & 255 ) >>> 4 ) ) );
		dataPoint.channels[6] = (short) ( 0b0000001111111111 & ( 0 ) );
		dataPoint.channels[7] = (short) ( 0b0000001111111111 & ( 0 ) );

		// The range is stored before the three conversions, so each of them uses this packet's
		// range.
		gRangeIndex = getAccelerometerRangeIndex( anArray );
		dataPoint.accelerometer[0] = accelToFloat( gRangeIndex, (short) ( 0b0000001111111111 & (( ( anArray[12] & 255 ) << 6 | ( anArray[13] & 255 ) >>> 2 ) ) ) );
		dataPoint.accelerometer[1] = accelToFloat( gRangeIndex, (short) ( 0b0000001111111111 & (( ( anArray[13] & 255 ) << 8 | ( anArray[14] & 255 ) ) ) ) );
		dataPoint.accelerometer[2] = accelToFloat( gRangeIndex, (short) ( 0b0000001111111111 & (( ( anArray[15] & 255 ) << 2 | ( anArray[16] & 255 ) >>> 6 ) ) ) );

		dpsRangeIndex = getGyroscopeRangeIndex( anArray );
		dataPoint.gyroscope[0] = gyroToFloat( dpsRangeIndex, (short) ( 0b0000001111111111 & ( ( ( anArray[16] & 255 ) << 4 | ( anArray[17] & 255 ) >>> 4 ) ) ) );
		dataPoint.gyroscope[1] = gyroToFloat( dpsRangeIndex, (short) ( 0b0000001111111111 & ( ( ( anArray[17] & 255 ) << 6 | ( anArray[18] & 255 ) >>> 2 ) ) ) );
		dataPoint.gyroscope[2] = gyroToFloat( dpsRangeIndex, (short) ( 0b0000001111111111 & ( ( ( anArray[18] & 255 ) << 8 | ( anArray[19] & 255 ) ) ) ) );

		dataPoint.magnetometer[0] = 0;
		dataPoint.magnetometer[1] = 0;
		dataPoint.magnetometer[2] = 0;

		// The tick is little-endian: bytes 2, 3 and 4 holding 0x01, 0x02 and 0x03 give 0x030201.
		dataPoint.tick =	( anArray[2] & 0b11111111 ) |
							( anArray[3] & 0b11111111 ) << 8 |
							( anArray[4] & 0b11111111 ) << 16;

		// These take no arguments, so they run only after dataPoint, tick included, is complete.
		setTicksLost();
		didUpdateData();
	}

	@Override
	void setCommandLog( String logString )
	{
		WelralinSdk.SdkLog( Log.DEBUG, TAG, logString );
	}

	@Override
	protected boolean isMyCharacteristic( WelralinGattCharacteristic aCharacteristic )
	{
		byte[] aCharValue = aCharacteristic.getValue();
		int charID = (0b11110000 & aCharValue[0]) >>> 4;
		// The ID is the upper nibble of the first byte, so 0xE3 gives 14. Because of &&, the base
		// check runs only when the ID matches. An empty value array throws
		// ArrayIndexOutOfBoundsException.
		return (charID == 14) && super.isMyCharacteristic( aCharacteristic );
	}
}
