package com.welralin.sensorialibrary;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Implementation of Reset Power Cycle System CMD; it is only written, no reply is awaited.
 */
class SAResetPowerCycleSystem extends SACommand{

	SAResetPowerCycleSystem(){
		super(Command.ResetPowerCycleSystem);
	}

	/**
	 * Header that identifies this command. Every subscriber sees every characteristic, so the
	 * first two bytes tell this command's reply apart.
	 */
	private final byte[] myCommand = {0x01, 0x05};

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
