/*
 * Reads one chunk of EEPROM data. The constructor passes Command.ReadData with the offset and
 * chunk length to SACommand and keeps both. readData waits for a reply and copies mLength payload
 * bytes, while isError turns the device's error byte into an SAErrors code through setError.
 * Replies are matched on the header 0x05 0x01 alone.
 */
package com.welralin.sensorialibrary;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Implementation of Read Data EEPROM CMD
 */
class SAReadDataEeprom extends SACommand{
	
	private final byte[] myCommand = {0x05, 0x01};

	private byte mOffset = 0;
	private byte mLength = 0;

	SAReadDataEeprom(byte offset, byte chunkLength){
		super(Command.ReadData, offset, chunkLength);
		mOffset = offset;
		mLength = chunkLength;
	}
	
	byte[] readData(){

		WelralinGattCharacteristic characteristic = waitForCharacteristic();
		if(characteristic == null || isNack(characteristic) || isError(characteristic))
			return null;

		ByteBuffer response = ByteBuffer.allocate(mLength);
		response.position(0);
		// Copies exactly mLength bytes starting after the three-byte header; a 16-byte chunk, for
		// example, takes indices 3 to 18.
		response.put(characteristic.getValue(), 3, mLength);
		return response.array();

	}

	@Override
	protected boolean isError(WelralinGattCharacteristic characteristic) {
		if(!super.isError(characteristic))
			return false;

		try {
			// Byte 3 carries the error code: 1, 2 and 3 map to specific EEPROM errors, and other
			// values map to ERROR_FAILURE. If reading it throws, ERROR_FAILURE is set as well, and
			// true is returned either way.
			final byte errorCode = characteristic.getValue()[3];
			switch(errorCode){
				case 1:
					setError(SAErrors.ERROR_EXCEEDS_BOUNDS_EEPROM);
					break;
				case 2:
					setError(SAErrors.ERROR_MAXIMUM_NUMBER_OF_BYTES_EEPROM);
					break;
				case 3:
					setError(SAErrors.ERROR_NO_EEPROM);
					break;
				default:
					setError(SAErrors.ERROR_FAILURE);
					break;
			}
		}catch (Exception e){
			setError(SAErrors.ERROR_FAILURE);
		}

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
