/*
 * Decodes one F20 streaming packet into a new SADataPoint. It uses the same 10-bit slots from byte
 * 5 as the E20 decoder, but the slots that hold channels 3 to 5 there carry the three magnetometer
 * axes here, so only channels 0 to 2 hold data. Motion and magnetometer values are scaled with
 * range indexes that the base class reads from the same packet. The 24-bit tick comes from bytes 2
 * to 4, and setTicksLost and then didUpdateData finish each call.
 */
package com.welralin.sensorialibrary;

import android.util.Log;

class SAF20Protocol extends SAWelralinStreamingProtocols
{
	SAF20Protocol( DataPointEvent cb, short sp )
	{
		super( cb, sp );
		TAG = SAF20Protocol.class.getSimpleName();
	}

	@Override
	void analyze( byte[] anArray, long aTimestamp )
	{
		// A fresh point is made for each packet, and the array needs at least 20 bytes because
		// byte 19 is read.
		dataPoint = new SADataPoint( aTimestamp );

		dataPoint.protocolType = ProtocolType.F20;

		setSamplingFrequency( anArray );

		// Channel 0 is all of byte 5 shifted left two, plus the top two bits of byte 6. For
		// example, 0x80 and 0x40 give 512 | 1 = 513.
		dataPoint.channels[0] = (short) ( 0b0000001111111111 & ( ( ( anArray[5] & 255 ) << 2 | ( anArray[6] & 255 ) >>> 6 ) ) );
		dataPoint.channels[1] = (short) ( 0b0000001111111111 & ( ( ( anArray[6] & 255 ) << 4 | ( anArray[7] & 255 ) >>> 4 ) ) );
		dataPoint.channels[2] = (short) ( 0b0000001111111111 & ( ( ( anArray[7] & 255 ) << 6 | ( anArray[8] & 255 ) >>> 2 ) ) );
		// Channels 3 to 7 have no source in this packet and stay at zero.
		dataPoint.channels[3] = (short) ( 0b0000001111111111 & ( (0) ) );

		dataPoint.channels[4] = (short) ( 0b0000001111111111 & ( (0) ) );
		dataPoint.channels[5] = (short) ( 0b0000001111111111 & ( (0) ) );
		dataPoint.channels[6] = (short) ( 0b0000001111111111 & ( (0) ) );
		dataPoint.channels[7] = (short) ( 0b0000001111111111 & ( (0) ) );

		// Each range index is set before the conversions that use it, so each axis is scaled with
		// this packet's range.
		gRangeIndex = getAccelerometerRangeIndex( anArray );
		dataPoint.accelerometer[0] = accelToFloat( gRangeIndex, (short) ( 0b0000001111111111 & ( ( ( anArray[12] & 255 ) << 6 | ( anArray[13] & 255 ) >>> 2 ) ) ) );
		dataPoint.accelerometer[1] = accelToFloat( gRangeIndex, (short) ( 0b0000001111111111 & ( (( anArray[13] & 255 ) << 8 | ( anArray[14] & 255 )) ) ) );
		dataPoint.accelerometer[2] = accelToFloat( gRangeIndex, (short) ( 0b0000001111111111 & ( ( ( anArray[15] & 255 ) << 2 | ( anArray[16] & 255 ) >>> 6 ) ) ) );

		dpsRangeIndex = getGyroscopeRangeIndex( anArray );
		dataPoint.gyroscope[0] = gyroToFloat( dpsRangeIndex, (short) ( 0b0000001111111111 & ( ( ( anArray[16] & 255 ) << 4 | ( anArray[17] & 255 ) >>> 4 ) ) ) );
		dataPoint.gyroscope[1] = gyroToFloat( dpsRangeIndex, (short) ( 0b0000001111111111 & ( ( ( anArray[17] & 255 ) << 6 | ( anArray[18] & 255 ) >>> 2 ) ) ) );
		dataPoint.gyroscope[2] = gyroToFloat( dpsRangeIndex, (short) ( 0b0000001111111111 & ( ( ( anArray[18] & 255 ) << 8 | ( anArray[19] & 255 ) ) ) ) );

		gaussRangeIndex = getMagnetometerRangeIndex( anArray );
		// Magnetometer x takes the fourth slot: the low two bits of byte 8 and all of byte 9.
		dataPoint.magnetometer[0] = magnetToFloat( gaussRangeIndex,(short) ( 0b0000001111111111 & ( ( ( anArray[8] & 255 ) << 8 | ( anArray[9] & 255 ) ) ) ) );
		dataPoint.magnetometer[1] = magnetToFloat( gaussRangeIndex,(short) ( 0b0000001111111111 & ( ( ( anArray[10] & 255 ) << 2 | ( anArray[11] & 255 ) >>> 6 ) ) ) );
		dataPoint.magnetometer[2] = magnetToFloat( gaussRangeIndex,(short) ( 0b0000001111111111 & ( ( ( anArray[11] & 255 ) << 4 | ( anArray[12] & 255 ) >>> 4 ) ) ) );

		// The tick is 24-bit little-endian, so bytes 0x01, 0x02 and 0x03 give 0x030201.
		dataPoint.tick =	( anArray[2] & 0b11111111 ) |
							( anArray[3] & 0b11111111 ) << 8 |
							( anArray[4] & 0b11111111 ) << 16;

		// These run only after every field, tick included, is set on dataPoint.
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
		// A first byte of 0xF2 gives (0xF0) >>> 4 = 15 and matches. Any other upper nibble rejects
		// the packet without calling the base check.
		return (charID == 15) && super.isMyCharacteristic( aCharacteristic );
	}
}
