package com.welralin.sensorialibrary;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Resumes the internal sensor's LED.
 */
public class SAResumeLED extends SACommand {
    /**
     * Any reply whose first two bytes equal these is taken as the answer to this command.
     */
    private final byte[] myCommand = new byte[]{0x02, 0x02};

    SAResumeLED() {
        super(SACommand.Command.EnableLed);
    }

    public boolean resumeLED() {
        // Blocks for the reply; a null, NACK or error reply makes the result false.
        WelralinGattCharacteristic characteristic = waitForCharacteristic();
        return ((characteristic != null) && !isNack(characteristic) && !isError(characteristic));
    }

    @Override
    protected boolean isMyCharacteristic(WelralinGattCharacteristic characteristic) {
        ByteBuffer aCopy = ByteBuffer.allocate(2);
        // Replies shorter than two bytes cannot be copied here, so the prefix must be present
        // before comparing.
        if (characteristic.getValue() == null || characteristic.getValue().length < 2) return false;
        aCopy.put(characteristic.getValue(), 0, 2);//careful with the capacity of aCopy because less elements => wouldn't pass to compare arrays
        return Arrays.equals(myCommand, aCopy.array());
    }
}
