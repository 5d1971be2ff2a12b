/*
 * Decodes one G20 streaming packet into a new SADataPoint. Like the E20 decoder, it unpacks
 * channels 0 to 5 and the accelerometer and gyroscope axes as 10-bit fields from bytes 5 to 19.
 * Channel 6, however, is built from bits spread over bytes 0, 1 and 4, and because byte 4 is
 * shared the tick shrinks to 20 bits. The magnetometer and channel 7 are zeroed, and setTicksLost
 * and then didUpdateData complete each call.
 */
package com.welralin.sensorialibrary;

import android.util.Log;

class SAG20Protocol extends SAWelralinStreamingProtocols
{
	SAG20Protocol( DataPointEvent cb, short sp )
	{
		super( cb, sp );
		TAG = SAG20Protocol.class.getSimpleName();
	}

	@Override
	void analyze( byte[] anArray, long aTimestamp )
	{
		// A new point is made for each packet, and the array must reach index 19.
		dataPoint = new SADataPoint( aTimestamp );

		dataPoint.protocolType = ProtocolType.G20;

		setSamplingFrequency( anArray );

		// The & 255 masks stop sign extension. Channel 0 is byte 5 shifted up two, plus the top
		// two bits of byte 6.
		dataPoint.channels[0] = (short) ( 0b0000001111111111 & (( ( anArray[5] & 255 ) << 2 | ( anArray[6] & 255 ) >>> 6 ) ) );
		dataPoint.channels[1] = (short) ( 0b0000001111111111 & (( ( anArray[6] & 255 ) << 4 | ( anArray[7] & 255 ) >>> 4 ) ) );
		dataPoint.channels[2] = (short) ( 0b0000001111111111 & (( ( anArray[7] & 255 ) << 6 | ( anArray[8] & 255 ) >>> 2 ) ) );
		dataPoint.channels[3] = (short) ( 0b0000001111111111 & (( ( anArray[8] & 255 ) << 8 | ( anArray[9] & 255 ) ) ) );

		dataPoint.channels[4] = (short) ( 0b0000001111111111 & (( ( anArray[10] & 255 ) << 2 | ( anArray[11] & 255 ) >>> 6 ) ) );
		dataPoint.channels[5] = (short) ( 0b0000001111111111 & (( ( anArray[11] & 255 ) << 4 | ( anArray[12] & 255 ) >>> 4 ) ) );
		// The 10-bit mask places the low nibble of byte 0 at bits 6 to 9; its upper nibble is the
		// ID that isMyCharacteristic checks. The top two bits of byte 1 go to bits 4 and 5, and
		// the low nibble of byte 4 to bits 0 to 3. Bytes 0x1A, 0x80 and 0x35 give 640 + 32 + 5 =
		// 677.
		dataPoint.channels[6] = (short) ( 0b0000001111111111 & (( ( anArray[0] & 255 ) << 6 | ( (anArray[1]&0b11000000) >>> 2 ) | (anArray[4]&0b00001111) ) ) );
		dataPoint.channels[7] = (short) ( 0b0000001111111111 & (( (0) ) ) );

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

		// Only the upper nibble of byte 4 is used here, shifted to bits 16 to 19, because its low
		// nibble belongs to channel 6. Bytes 0x01, 0x02 and 0x35 give 0x30201.
		dataPoint.tick =	( anArray[2] & 0b11111111 ) |
							( anArray[3] & 0b11111111 ) << 8 |
							( anArray[4] & 0b11110000 ) << 12;

		// This runs only once the 20-bit tick and every channel are stored.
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
		// The match needs an upper nibble of 1, for example a first byte of 0x1A. The base check
		// runs only after that.
		return (charID == 1) && super.isMyCharacteristic( aCharacteristic );
	}
}
