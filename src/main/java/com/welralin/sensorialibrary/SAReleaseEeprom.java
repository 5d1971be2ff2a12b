/*
 * Sends Command.ReleaseEEPROM12C and reports whether the device answered. isReleased returns true
 * whenever waitForCharacteristic yields a non-null value that isNack does not flag, and false
 * otherwise. isError is not consulted, and replies are matched on the 0x05 0x04 header.
 */
package com.welralin.sensorialibrary;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Implementation of Release EEPROM CMD
 */
class SAReleaseEeprom extends SACommand{

	SAReleaseEeprom(){
		super(Command.ReleaseEEPROM12C);
	}
	
	private final byte[] myCommand = {0x05, 0x04};

	boolean isReleased(){

		WelralinGattCharacteristic characteristic = waitForCharacteristic();

		if(characteristic == null || isNack(characteristic))
			return false;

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
