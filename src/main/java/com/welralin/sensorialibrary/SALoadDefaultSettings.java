package com.welralin.sensorialibrary;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * @ingroup sensorialibrary
 *
 * @brief Loads the system wide default settings.
 */
class SALoadDefaultSettings extends SACommand {

    /**
     * These are the response prefix bytes that match this command.
     */
    private final byte[] myCommand = new byte[]{0x01, 0x03};

    //------------------------------------------------------------------------
    SALoadDefaultSettings()
    //------------------------------------------------------------------------
    {
        super(Command.LoadSystemWideDefaultSettings);
    }

    /**
     *   @brief Upload system wide default settings.
     *   @returns If successful - return true.
     */
    boolean upload()
    {
        WelralinGattCharacteristic characteristic = waitForCharacteristic();

        // The checks short-circuit left to right, so isNack and isError never see a null
        // characteristic.
        if(characteristic == null || isNack(characteristic) || isError(characteristic))
            return false;

        return true;
    }

    /**
     * Checks if there was an error.
     * @param characteristic characteristic to check
     * @return true if characteristic has an error
     */
    protected boolean isError(WelralinGattCharacteristic characteristic)
    {
        // This returns the same result as the base class error check.
        if(!super.isError(characteristic))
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
        // The match uses only the first two bytes of the characteristic value.
        if (characteristic.getValue() == null || characteristic.getValue().length < 2) return false;
        aCopy.put(characteristic.getValue(), 0, 2);

        return (Arrays.equals(myCommand, aCopy.array()));
    }
}
