/*
 * Reads the advertising fast and slow timeouts as Shorts. The constructor sends
 * Command.SetAdvertisingSleepTimeout with sub-code 0x01 through SACommand. Each reader calls
 * waitForCharacteristic on its own, returns null on a missing, NACKed or error reply, and decodes
 * two bytes from its own offset. isMyCharacteristic accepts replies whose header is 0x01 0x06.
 */
package com.welralin.sensorialibrary;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Implementation of Read Advertising Timeout CMD
 */
class SAReadAdvertisingTimeout extends SACommand{

	SAReadAdvertisingTimeout(){
		super(Command.SetAdvertisingSleepTimeout, (byte) 0x01);
	}
	
	private final byte[] myCommand = {0x01, 0x06};
		
	public Short readFastTimeout(){

		WelralinGattCharacteristic characteristic = waitForCharacteristic();

		if(characteristic == null || isNack(characteristic) || isError(characteristic))
			return null;

		// The fast timeout starts at offset 3, right after the header. Unlike the sensor readers,
		// this passes false as the UInt32 flag argument.
		Short retval = new UInt32(characteristic.getValue(), 3, false, 2).shortValue();
		return retval;

	}

	public Short readSlowTimeout(){

		WelralinGattCharacteristic characteristic = waitForCharacteristic();

		if(characteristic == null || isNack(characteristic) || isError(characteristic))
			return null;

		// The slow timeout follows the fast one, two bytes later at offset 5.
		Short retval = new UInt32(characteristic.getValue(), 5, false, 2).shortValue();
		return retval;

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
		ByteBuffer aCopy = ByteBuffer.allocate(2);

		// extract header
		if (characteristic.getValue() == null || characteristic.getValue().length < 2) return false;
		aCopy.put(characteristic.getValue(), 0,2);

		// read response
		if(characteristic.getValue()[2] == 0x01) {
			return Arrays.equals(myCommand, aCopy.array());
		}else if(characteristic.getValue()[2] == 0x08) {
			return Arrays.equals(myCommand, aCopy.array()) && characteristic.getValue().length > 3;
		}else if(characteristic.getValue()[2] == 0x15) {
			return Arrays.equals(myCommand, aCopy.array()) && characteristic.getValue().length == 4;
		}

		// nope
		return false;
	}
}
