package com.welralin.sensorialibrary;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class SAAutoWakeUpMode extends SACommand {

    //Auto Wake up Mode
    //The payload passed to the constructor selects the wake up driving sources.

    private final byte[] myCommand = { 0x01,                       //Command Set
                                       0x07};                      //Enable Drivers


    SAAutoWakeUpMode(byte[] payload)  {
        super(SACommand.Command.AutoWakeUpMode,payload);
    }

    /**
     * Returns true only when a response arrives that is neither a NACK nor an error. No error code
     * is recorded on failure, so callers get only the boolean.
     */
    public boolean enableWakeUpDrivingSources(){

        boolean result = true;

        //Wait for Response
        WelralinGattCharacteristic characteristic = waitForCharacteristic();

        //If nothing came back or if we got a NACK or an error
        if (characteristic == null || isNack(characteristic) || isError(characteristic)){
            result = false;
        }

        return (result);
    }

    @Override
    protected boolean isMyCharacteristic(WelralinGattCharacteristic characteristic) {

        // Responses are told apart by their first two bytes, command set 0x01 and sub-command
        // 0x07.
        ByteBuffer aCopy = ByteBuffer.allocate(2);
        if (characteristic.getValue() == null || characteristic.getValue().length < 2) return false;
        aCopy.put(characteristic.getValue(), 0, 2);
        return (Arrays.equals(myCommand,aCopy.array()));
    }
}
