/*
 * Writes an accelerometer sampling rate and reports whether the device accepted it.
 * writeSamplingRate waits for a reply claimed by the prefix {0x03, 0x01} and a byte-2 rule. It
 * returns true only when that reply is neither a NACK nor an error.
 */
package com.welralin.sensorialibrary;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Sets the accelerometer sampling rate
 */
class SAWriteAccelerometerSamplingRate extends SACommand {

    /**
     * Construct the accelerometer sample rate, per SACommand properties.
     *
     * @param payload  sampling rate values
     */
    SAWriteAccelerometerSamplingRate(byte[] payload){
        // This 0x02 is also the byte-2 value accepted below without a length check.
        super(SACommand.Command.Accelerometer, (byte)0x02, payload);
    }

    /**
     * The sampling-range command shares this prefix, so a 0x08 or 0x15 reply of the right length
     * matches either command.
     */
    private final byte[] myCommand = new byte[]{0x03, 0x01};

    /**
     * Sends the command to the peripheral.
     *
     * @return true if the command executed successfully.
     */
    public boolean writeSamplingRate(){
        WelralinGattCharacteristic myCharacteristic = this.waitForCharacteristic();
        // Because of the && order, isError only sees a non-null, non-NACK reply.
        return myCharacteristic != null && !this.isNack(myCharacteristic) && !this.isError(myCharacteristic);
    }


    @Override
    protected boolean isError(WelralinGattCharacteristic characteristic) {
        // Defers wholly to the base class and records no error code of its own.
        if(! super.isError(characteristic)) return false;
        return true;
    }


    @Override
    protected boolean isMyCharacteristic(WelralinGattCharacteristic characteristic) {
        ByteBuffer aCopy = ByteBuffer.allocate(2);
        if (characteristic.getValue() == null || characteristic.getValue().length < 2) return false;
        aCopy.put(characteristic.getValue(),0,2);
        // For example, {0x03, 0x01, 0x08} is claimed because its length is 3, while {0x03, 0x01,
        // 0x08, 0x00} is not.
        return (characteristic.getValue()[2]==0x02) ? (Arrays.equals(myCommand,aCopy.array())) : (characteristic.getValue()[2]==0x08) ? (Arrays.equals(myCommand,aCopy.array()) && characteristic.getValue().length==3) : (characteristic.getValue()[2]==0x15) ? (Arrays.equals(myCommand,aCopy.array()) && characteristic.getValue().length==4) : false;
    }

}
