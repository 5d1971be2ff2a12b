/*
 * Reads the accelerometer sampling range as a Short. The constructor passes Command.Accelerometer
 * with sub-code 0x03 to SACommand. readSamplingRate waits for a reply with waitForCharacteristic,
 * gives up on a null, NACK or error reply, and decodes the bytes that follow the three-byte header
 * checked by isMyCharacteristic.
 */
package com.welralin.sensorialibrary;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Implementation of Read Accelerometer Sampling Range CMD
 */
class SAReadAccelerometerSamplingRange extends SACommand{

	SAReadAccelerometerSamplingRange(){
		super(Command.Accelerometer, (byte) 0x03);
	}
	
	/**
	 * Header a reply must start with. The sampling-rate reader uses the same two bytes, so byte 2
	 * (0x03 here) is what separates their replies.
	 */
	private final byte[] myCommand = {0x03, 0x01};
		
	Short readSamplingRange(){

		WelralinGattCharacteristic characteristic = waitForCharacteristic();

		if(characteristic == null || isNack(characteristic) || isError(characteristic))
			return null;

		Short retval = new UInt32(characteristic.getValue(), 3, true, 2).shortValue();
		return retval;

	}

	@Override
	protected boolean isError(WelralinGattCharacteristic characteristic) {
		// A reply counts as an error only when the base class flags it; no error code is decoded,
		// so no SAErrors value is set here.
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
		if(characteristic.getValue()[2] == 0x03) {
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
