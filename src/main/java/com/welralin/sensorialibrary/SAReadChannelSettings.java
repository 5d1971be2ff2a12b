/*
 * Reads the three setting bytes of one channel. The constructor maps channel 0 and 1 to
 * Command.Channel0 and Channel1 and anything else to Channel2, sends sub-code 0x01, and fills in
 * the second expected header byte. readData waits for the reply, gives up on null, NACK or error,
 * and copies the payload. isMyCharacteristic logs every value it is given, and its own header, in
 * hex before matching.
 */
package com.welralin.sensorialibrary;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Implementation of Read Channel Settings CMD
 */
class SAReadChannelSettings extends SACommand{

	SAReadChannelSettings(final short channel){
		super(channel == 0 ? Command.Channel0 : (channel == 1 ? Command.Channel1 : Command.Channel2), (byte) 0x01);

		// This runs after the field initialiser, so the array already exists. Channel 0 gives
		// header 0x04 0x01; channel 2 gives 0x04 0x03.
		myCommand[1] = (byte) (channel+1);
	}
	
	private final byte[] myCommand = {0x04, 0x00};
		
	byte[] readData(){

		WelralinGattCharacteristic characteristic = waitForCharacteristic();

		if(characteristic == null || isNack(characteristic) || isError(characteristic))
			return null;

		ByteBuffer response = ByteBuffer.allocate(3);
		response.position(0);
		// Copies bytes 3 to 5. The 0x08 branch of isMyCharacteristic requires at least six bytes,
		// which covers this range.
		response.put(characteristic.getValue(), 3, 3);
		return response.array();

	}

	@Override
	protected boolean isError(WelralinGattCharacteristic characteristic) {
		if(!super.isError(characteristic))
			return false;

		// TODO: parse error
		return true;
	}

	@Override
	protected boolean isMyCharacteristic(WelralinGattCharacteristic characteristic){

		WelralinSdk.SdkLog(Log.DEBUG,"isMyCharacteristic",SAWelralinControlPointService.ToHexString(characteristic.getValue()));
		WelralinSdk.SdkLog(Log.DEBUG,"myCommand",SAWelralinControlPointService.ToHexString(myCommand));

		ByteBuffer aCopy = ByteBuffer.allocate(2);

		// extract header
		if (characteristic.getValue() == null || characteristic.getValue().length < 2) return false;
		aCopy.put(characteristic.getValue(), 0,2);

		// read response
		if(characteristic.getValue()[2] == 0x01) {
			return Arrays.equals(myCommand, aCopy.array());
		}else if(characteristic.getValue()[2] == 0x08) {
			return Arrays.equals(myCommand, aCopy.array()) && characteristic.getValue().length >= 6;
		}else if(characteristic.getValue()[2] == 0x15) {
			return Arrays.equals(myCommand, aCopy.array()) && characteristic.getValue().length == 4;
		}

		// nope
		return false;
	}
}
