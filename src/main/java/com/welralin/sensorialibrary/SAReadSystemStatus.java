/*
 * Reads four system-status bytes. Command.ReadSystemStatus goes to SACommand without a sub-code.
 * readData waits for the reply, returns null on a null, NACK or error reply, and copies the
 * payload. Replies are matched on the 0x01 0x02 header, with no check of byte 2.
 */
package com.welralin.sensorialibrary;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Implementation of Read System Status CMD
 */
class SAReadSystemStatus extends SACommand{

	SAReadSystemStatus(){
		super(Command.ReadSystemStatus);
	}
	
	private final byte[] myCommand = {0x01, 0x02};
		
	byte[] readData(){

		WelralinGattCharacteristic characteristic = waitForCharacteristic();

		if(characteristic == null || isNack(characteristic) || isError(characteristic))
			return null;

		final ByteBuffer response = ByteBuffer.allocate(4);
		response.position(0);
		// Copies bytes 3 to 6, the four bytes after the three-byte header.
		response.put(characteristic.getValue(), 3, 4);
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
		ByteBuffer aCopy = ByteBuffer.allocate(2);

		// extract header
		if (characteristic.getValue() == null || characteristic.getValue().length < 2) return false;
		aCopy.put(characteristic.getValue(), 0,2);

		// read response
		return Arrays.equals(myCommand, aCopy.array());
	}
}
