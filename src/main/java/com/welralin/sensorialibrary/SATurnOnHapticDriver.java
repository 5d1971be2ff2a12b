package com.welralin.sensorialibrary;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class SATurnOnHapticDriver extends SACommand {
    /**
     * Turns on the haptic driver with the given settings.
     * @param payload the payload with the motor settings
     */
    SATurnOnHapticDriver(byte[] payload){
        // The payload carries the motor settings and is passed through unchanged.
        super(SACommand.Command.HapticDriverTurnMotorOn,payload);
    }

    /**
     * Constant with the command and function.
     */
    private final byte[] myCommand = new byte[]{0x06, 0x04};

    /**
     * Turns on the Haptic driver
     * @return true if turn on was successful
     */
    public boolean turnMotorOn(){
        WelralinGattCharacteristic myCharacteristic = waitForCharacteristic();
        // Returns false on a timeout, a NACK or an error reply, so the motor state is unknown
        // after a false result.
        return myCharacteristic != null && !this.isNack(myCharacteristic) && !this.isError(myCharacteristic);
    }

    @Override
    protected boolean isMyCharacteristic(WelralinGattCharacteristic characteristic){
        ByteBuffer aCopy = ByteBuffer.allocate(2);
        if (characteristic.getValue() == null || characteristic.getValue().length < 2) return false;
        aCopy.put(characteristic.getValue(),0,2);
        // Any reply that begins 06 04 is treated as the reply to this command.
        return (Arrays.equals(myCommand,aCopy.array()));

    }
}
