/*
 * Sends Command.HapticDriverReleaseI2C and reports whether the device answered. isReleased treats
 * a non-null reply that isNack does not flag as success, and a null from waitForCharacteristic or
 * a NACK as failure. Replies are matched on the first two bytes 0x06 0x03. This class neither
 * overrides nor calls isError.
 */
package com.welralin.sensorialibrary;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Implementation of Release Haptic Driver CMD
 */
public class SAReleaseHapticDriver extends SACommand{

	SAReleaseHapticDriver(){
		super(Command.HapticDriverReleaseI2C);
	}
	
	private final byte[] myCommand = {0x06, 0x03};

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
