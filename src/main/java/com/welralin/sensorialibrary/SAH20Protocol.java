/*
 * Decodes one H20 streaming packet into a new SADataPoint. Channels 0 to 2 use the first three
 * 10-bit slots from byte 5, and the fourth slot and the two after it carry the magnetometer axes.
 * Channel 3 is rebuilt from the low nibble of byte 0 and the low six bits of byte 4. Every sensor
 * axis is scaled with a range index that the base class reads from the same packet, and the tick
 * keeps 18 bits because byte 4 is split. setTicksLost and then didUpdateData finish each call.
 */
package com.welralin.sensorialibrary;

import android.util.Log;

class SAH20Protocol extends SAWelralinStreamingProtocols
{
	SAH20Protocol( DataPointEvent cb, short sp )
	{
		super( cb, sp );
		TAG = SAH20Protocol.class.getSimpleName();

	}

	@Override
	void analyze( byte[] anArray, long aTimestamp )
	{
		// A new point is made for each packet, and the array must hold at least 20 bytes.
		dataPoint = new SADataPoint( aTimestamp );

		dataPoint.protocolType = ProtocolType.H20;

		setSamplingFrequency( anArray );

		// Channel 0 is byte 5 shifted up two, plus the top two bits of byte 6. The & 255 stops
		// sign extension.
		dataPoint.channels[0] = (short) ( 0b0000001111111111 & ( ( ( anArray[5] & 255 ) << 2 | ( anArray[6] & 255 ) >>> 6 ) ) );
		dataPoint.channels[1] = (short) ( 0b0000001111111111 & ( ( ( anArray[6] & 255 ) << 4 | ( anArray[7] & 255 ) >>> 4 ) ) );
		dataPoint.channels[2] = (short) ( 0b0000001111111111 & ( ( ( anArray[7] & 255 ) << 6 | ( anArray[8] & 255 ) >>> 2 ) ) );
		// The low nibble of byte 0 goes to bits 6 to 9, because its upper nibble is the ID, and
		// the low six bits of byte 4 fill bits 0 to 5. Bytes 0x2B and 0x15 give 725.
		dataPoint.channels[3] = (short) ( (0b0000001111111111 & ( ( (anArray[0]&255) << 6 ) | (anArray[4]&0b111111)) ) );

		// Channels 4 to 7 have no source in this packet and stay zero.
		dataPoint.channels[4] = (short) ( 0b0000001111111111 & ( ( (0) ) ) );
		dataPoint.channels[5] = (short) ( 0b0000001111111111 & ( ( (0) ) ) );
		dataPoint.channels[6] = (short) ( 0b0000001111111111 & ( (0) ) );
		dataPoint.channels[7] = (short) ( 0b0000001111111111 & ( (0) ) );

		// Each range index is stored before the conversions that use it.
		gRangeIndex = getAccelerometerRangeIndex( anArray );
		dataPoint.accelerometer[0] = accelToFloat( gRangeIndex, (short) ( 0b0000001111111111 & ( ( ( anArray[12] & 255 ) << 6 | ( anArray[13] & 255 ) >>> 2 ) ) ) );
		dataPoint.accelerometer[1] = accelToFloat( gRangeIndex, (short) ( 0b0000001111111111 & ( (( anArray[13] & 255 ) << 8 | ( anArray[14] & 255 )) ) ) );
		dataPoint.accelerometer[2] = accelToFloat( gRangeIndex, (short) ( 0b0000001111111111 & ( ( ( anArray[15] & 255 ) << 2 | ( anArray[16] & 255 ) >>> 6 ) ) ) );

		dpsRangeIndex = getGyroscopeRangeIndex( anArray );
		dataPoint.gyroscope[0] = gyroToFloat( dpsRangeIndex, (short) ( 0b0000001111111111 & ( ( ( anArray[16] & 255 ) << 4 | ( anArray[17] & 255 ) >>> 4 ) ) ) );
		dataPoint.gyroscope[1] = gyroToFloat( dpsRangeIndex, (short) ( 0b0000001111111111 & ( ( ( anArray[17] & 255 ) << 6 | ( anArray[18] & 255 ) >>> 2 ) ) ) );
		dataPoint.gyroscope[2] = gyroToFloat( dpsRangeIndex, (short) ( 0b0000001111111111 & ( ( ( anArray[18] & 255 ) << 8 | ( anArray[19] & 255 ) ) ) ) );

		gaussRangeIndex = getMagnetometerRangeIndex( anArray );
		// Magnetometer x reads the low two bits of byte 8 and all of byte 9.
		dataPoint.magnetometer[0] = magnetToFloat( gaussRangeIndex,(short) ( 0b0000001111111111 & ( ( ( anArray[8] & 255 ) << 8 | ( anArray[9] & 255 ) ) ) ) );
		dataPoint.magnetometer[1] = magnetToFloat( gaussRangeIndex,(short) ( 0b0000001111111111 & ( ( ( anArray[10] & 255 ) << 2 | ( anArray[11] & 255 ) >>> 6 ) ) ) );
		dataPoint.magnetometer[2] = magnetToFloat( gaussRangeIndex,(short) ( 0b0000001111111111 & ( ( ( anArray[11] & 255 ) << 4 | ( anArray[12] & 255 ) >>> 4 ) ) ) );

		// The top two bits of byte 4 become bits 16 and 17. Bytes 0x01, 0x02 and 0xC0 give
		// 0x30201, and the largest value is 0x3FFFF.
		dataPoint.tick =	( anArray[2] & 0b11111111 ) |
							( anArray[3] & 0b11111111 ) << 8 |
							( anArray[4] & 0b11000000 ) << 10;

		// These take no arguments, so they come after every field is set.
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
		// This needs an upper nibble of 2, which is the same ID that SAH20BalanceProtocol accepts.
		return (charID == 2) && super.isMyCharacteristic( aCharacteristic );
	}
}
