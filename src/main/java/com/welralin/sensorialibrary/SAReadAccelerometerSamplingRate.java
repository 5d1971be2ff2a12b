/*
 * Reads the accelerometer sampling rate as a Short. Command.Accelerometer with sub-code 0x01 goes
 * to SACommand. readSamplingRate takes the reply from waitForCharacteristic, returns null for a
 * missing, NACKed or error reply, and otherwise decodes the bytes after the three-byte header.
 */
package com.welralin.sensorialibrary;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Implementation of Read Accelerometer Sampling Rate CMD
 */
class SAReadAccelerometerSamplingRate extends SACommand{

	SAReadAccelerometerSamplingRate(){
		super(Command.Accelerometer, (byte) 0x01);
	}
	
	private final byte[] myCommand = {0x03, 0x01};
		
	public Short readSamplingRate(){

		WelralinGattCharacteristic characteristic = waitForCharacteristic();

		if(characteristic == null || isNack(characteristic) || isError(characteristic))
			return null;

		// Offset 3 skips the two header bytes and the byte that isMyCharacteristic switches on.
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
