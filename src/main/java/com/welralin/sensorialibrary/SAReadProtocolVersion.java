package com.welralin.sensorialibrary;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Implementation of Read Protocol Version CMD
 */
class SAReadProtocolVersion extends SACommand{

	SAReadProtocolVersion(){
		super(Command.ReadProtocolVersion);
	}

	/**
	 * Reply header that identifies this command. Only the first two bytes are compared.
	 */
	private final byte[] myCommand = {0x01, 0x01};

	/**
	 * The version is the big-endian value of the reply's bytes after the 3-byte header; null on
	 * timeout, NACK or error.
	 */
	Integer readInteger(){

		WelralinGattCharacteristic characteristic = waitForCharacteristic();

		if(characteristic == null || isNack(characteristic) || isError(characteristic))
			return null;

		byte[] value = characteristic.getValue();
		// For example, a 5-byte reply whose last two bytes are 0x00 0x02 gives version 2.
		return new UInt32(value, 3, true, value.length - 3).intValue();
	}

	@Override
	protected boolean isMyCharacteristic(WelralinGattCharacteristic characteristic){
		// Only the first two bytes are copied, so a reply of any length with this header matches.
		ByteBuffer aCopy = ByteBuffer.allocate(2);

		// extract header
		if (characteristic.getValue() == null || characteristic.getValue().length < 2) return false;
		aCopy.put(characteristic.getValue(), 0,2);

		// read response
		return Arrays.equals(myCommand, aCopy.array());
	}
}
