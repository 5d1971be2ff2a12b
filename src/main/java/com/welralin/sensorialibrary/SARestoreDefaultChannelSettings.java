/*
 * Restores one channel's default settings and reports success as a boolean. The constructor maps
 * channel 0 and 1 to Command.Channel0 and Channel1 and anything else to Channel2, sends sub-code
 * 0x03, and sets the second expected header byte. upload returns false on a null, NACK or error
 * reply. isMyCharacteristic logs every value it is given in hex before matching.
 */
package com.welralin.sensorialibrary;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Implementation of Restore Default Channel Settings CMD
 */
class SARestoreDefaultChannelSettings extends SACommand{

	SARestoreDefaultChannelSettings(final short channel){
		super(channel == 0 ? Command.Channel0 : (channel == 1 ? Command.Channel1 : Command.Channel2), (byte) 0x03);

		// Field initialisers have already run, so this overwrites the placeholder 0x00. Channel 1,
		// for example, expects header 0x04 0x02.
		myCommand[1] = (byte) (channel+1);
	}
	
	private final byte[] myCommand = {0x04, 0x00};
		
	boolean upload(){

		WelralinGattCharacteristic characteristic = waitForCharacteristic();

		if(characteristic == null || isNack(characteristic) || isError(characteristic))
			return false;

		return true;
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
		if(characteristic.getValue()[2] == 0x03) {
			return Arrays.equals(myCommand, aCopy.array());
		}else if(characteristic.getValue()[2] == 0x08) {
			return Arrays.equals(myCommand, aCopy.array()) && characteristic.getValue().length == 3;
		}else if(characteristic.getValue()[2] == 0x15) {
			return Arrays.equals(myCommand, aCopy.array()) && characteristic.getValue().length == 4;
		}

		// nope
		return false;
	}
}
