package com.welralin.sensorialibrary;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class SATurnOffHapticDriver extends SACommand {
    /**
     * Turns off the haptic driver
     */
    SATurnOffHapticDriver(){
        // The command is sent with no payload.
        super(SACommand.Command.HapticDriverTurnMotorOff);

    }

    /**
     * Constant with the command and function.
     */
    private final byte[] myCommand = new byte[]{0x06, 0x05};

    /**
     * Turns off the Haptic driver
     * @return true if turn off was successful
     */
    boolean turnMotorOff(){
        // Success requires a matched reply that is neither a NACK nor an error; a timeout returns
        // false.
        WelralinGattCharacteristic myCharacteristic = waitForCharacteristic();
        return myCharacteristic != null && !this.isNack(myCharacteristic) && !this.isError(myCharacteristic);
    }

    @Override
    protected boolean isMyCharacteristic(WelralinGattCharacteristic characteristic){
        ByteBuffer aCopy = ByteBuffer.allocate(2);
        if (characteristic.getValue() == null || characteristic.getValue().length < 2) return false;
        aCopy.put(characteristic.getValue(),0,2);
        // Every reply that begins 06 05 is claimed, whatever its status byte or length.
        return (Arrays.equals(myCommand,aCopy.array()));

    }

}
