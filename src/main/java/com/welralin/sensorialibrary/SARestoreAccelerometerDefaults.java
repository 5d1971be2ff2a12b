/*
 * Restores the accelerometer defaults and reports success as a boolean. Command.Accelerometer with
 * sub-code 0x05 goes to SACommand. upload waits for the reply and returns false on a null, NACK or
 * error reply, and true otherwise; no payload is read.
 */
package com.welralin.sensorialibrary;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Implementation of Restore Accelerometer Defaults CMD
 */
class SARestoreAccelerometerDefaults extends SACommand{

	SARestoreAccelerometerDefaults(){
		super(Command.Accelerometer, (byte) 0x05);
	}
	
	private final byte[] myCommand = {0x03, 0x01};
		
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
		ByteBuffer aCopy = ByteBuffer.allocate(2);

		// extract header
		if (characteristic.getValue() == null || characteristic.getValue().length < 2) return false;
		aCopy.put(characteristic.getValue(), 0,2);

		// read response
		if(characteristic.getValue()[2] == 0x05) {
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
