/*
 * Sends a DriveLed command with a caller-given payload and reports success when the device's
 * matching reply arrives without a NACK or error flag.
 */
package com.welralin.sensorialibrary;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class SADriveLED extends SACommand {
	
	private final byte [] myCommand = new byte[]
	{
		0x02, 0x03
	};
	
	SADriveLED(byte[] payload) {
		super(SACommand.Command.DriveLed, payload);
	}
	
	/**
	 * Blocks until a matching reply, a stop marker or a 30-second timeout; on a null result the
	 * cause is already recorded for getLastError.
	 */
	public boolean driveLED()
	{
		WelralinGattCharacteristic welralinGattCharacteristic = waitForCharacteristic();
		if (welralinGattCharacteristic != null && !isNack(welralinGattCharacteristic) && !isError(welralinGattCharacteristic))
		{
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	protected boolean isMyCharacteristic(WelralinGattCharacteristic welralinGattCharacteristic) {

		ByteBuffer aCopy = ByteBuffer.allocate(2);
		// Only the first two bytes are compared, so a value shorter than two bytes is not a reply.
		if (welralinGattCharacteristic.getValue() == null || welralinGattCharacteristic.getValue().length < 2) return false;
		aCopy.put(welralinGattCharacteristic.getValue(), 0, 2);
		return Arrays.equals(myCommand, aCopy.array());
	}


}
