/*
 * Reads three magnetometer calibration values. Command.Magnetometer with sub-code 0x06 goes to
 * SACommand. readCalibrationValues waits for the reply, returns null on a null, NACK or error
 * reply, and decodes three fields. isMyCharacteristic shares the 0x03 0x03 header with the other
 * magnetometer readers and uses byte 2 (0x06 here) to pick out this reply.
 */
package com.welralin.sensorialibrary;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Implementation of Read Magnetometer Calibration Values CMD
 */
class SAReadMagnetometerCalibrationValues extends SACommand{

	SAReadMagnetometerCalibrationValues(){
		super(Command.Magnetometer, (byte) 0x06);
	}
	
	private final byte[] myCommand = {0x03, 0x03};

	public Short[] readCalibrationValues(){

		WelralinGattCharacteristic characteristic = waitForCharacteristic();

		if(characteristic == null || isNack(characteristic) || isError(characteristic))
			return null;

		final Short[] retval = new Short[3];

		// The fields start two bytes apart, at offsets 3, 5 and 7, right after the three-byte
		// header, and fill the array in that order.
		retval[0] = new UInt32(characteristic.getValue(), 3, true, 2).shortValue();
		retval[1] = new UInt32(characteristic.getValue(), 5,true, 2).shortValue();
		retval[2] = new UInt32(characteristic.getValue(), 7, true, 2).shortValue();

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
		if(characteristic.getValue()[2] == 0x06) {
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
