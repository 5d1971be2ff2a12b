/*
 * Reads the magnetometer sampling range as a Short. Command.Magnetometer with sub-code 0x03 goes
 * to SACommand. readSamplingRange waits for the reply, returns null on a null, NACK or error
 * reply, and decodes the bytes from offset 3, after the header.
 */
package com.welralin.sensorialibrary;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Implementation of Read Magnetometer Sampling Range CMD
 */
class SAReadMagnetometerSamplingRange extends SACommand{

	SAReadMagnetometerSamplingRange(){
		super(Command.Magnetometer, (byte) 0x03);
	}
	
	private final byte[] myCommand = {0x03, 0x03};
		
	public Short readSamplingRange(){

		WelralinGattCharacteristic characteristic = waitForCharacteristic();

		if(characteristic == null || isNack(characteristic) || isError(characteristic))
			return null;

		Short retval = new UInt32(characteristic.getValue(), 3, true, 2).shortValue();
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
