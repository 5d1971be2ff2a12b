package com.welralin.sensorialibrary;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Command wrapper that asks the device whether an EEPROM is present and reports the answer through
 * isAcquired.
 */
class SAAcquireEeprom extends SACommand {

    //Command used for Acquire/EEPROM Type Detection
    //Response byte 3 holds the EEPROM detection state:
    //0x01: EEPROM detected
    //anything else: No EEPROM detected.

    private final byte[] myCommand = { 0x05,                        //Acquire Command
                                       0x03};                         //Detect EEPROM Sub-Command


    SAAcquireEeprom(){
        super(Command.DetectEEPROM12C);
    }
    boolean isAcquired(){

        boolean result = false;

        WelralinGattCharacteristic characteristic = waitForCharacteristic();

        if (characteristic != null) {
            final byte [] response =  characteristic.getValue();

            // A NACK too short to carry its reason leaves an error set instead.
            if (isNack(characteristic) || isInternalError()){
                //We got a proper NACK return value
                return false;
            }
            byte resultCode = response[3];
            // Only 0x01 counts as detected; every other value records ERROR_NO_EEPROM.
            if (resultCode == (byte) 0x01){
                result = true;
            }else {
                setError(SAErrors.ERROR_NO_EEPROM);
            }


        }

        // A null response returns false without recording an error.
        return (result);
    }

    @Override
    protected boolean isMyCharacteristic(WelralinGattCharacteristic characteristic) {

        // Matches on the first two bytes only, so a value shorter than two bytes is not a reply.
        ByteBuffer aCopy = ByteBuffer.allocate(2);
        if (characteristic.getValue() == null || characteristic.getValue().length < 2) return false;
        aCopy.put(characteristic.getValue(), 0, 2);
        return (Arrays.equals(myCommand,aCopy.array()));
    }

}
