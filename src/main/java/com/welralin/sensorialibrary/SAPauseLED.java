package com.welralin.sensorialibrary;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * @ingroup sensorialibrary
 *
 * @brief This class holds all the information and procedures necessary for pausing the LED.
 */
public class SAPauseLED extends SACommand {

    /**
     * This is the response prefix expected for the disable-LED command.
     */
    private final byte[] myCommand = new byte[]{0x02, 0x01};

    //------------------------------------------------------------------------
    SAPauseLED()
    //------------------------------------------------------------------------
    {
        super(Command.DisableLed);
    }

    //------------------------------------------------------------------------
    /**
     *   @brief Pause LED.
     *   @returns If successful - return true.
    */
    public boolean pauseLED()
    //------------------------------------------------------------------------
    {
        WelralinGattCharacteristic characteristic = waitForCharacteristic();

        // Null, NACK or error all count as failure. Beyond those checks, the response payload is
        // not inspected.
        if(characteristic == null || isNack(characteristic) || isError(characteristic))
            return false;

        return true;
    }

    /**
     * Checks if this command request is the same as the characteristic.
     * @param characteristic characteristic to check
     * @return true if the characteristic is the same as the command
     */
    @Override protected boolean isMyCharacteristic(WelralinGattCharacteristic characteristic)
    {
        // get payload and ignore the rest
        ByteBuffer aCopy = ByteBuffer.allocate(2);
        // A value shorter than two bytes is not a reply.
        if (characteristic.getValue() == null || characteristic.getValue().length < 2) return false;
        aCopy.put(characteristic.getValue(), 0, 2);

        return (Arrays.equals(myCommand, aCopy.array()));
    }
}
