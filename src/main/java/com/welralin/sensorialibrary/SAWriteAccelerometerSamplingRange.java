/*
 * Writes an accelerometer sampling range and waits for the device to acknowledge it. The reply is
 * claimed by the prefix {0x03, 0x01} plus a byte-2 rule, and writeSamplingRange succeeds only when
 * that reply is neither a NACK nor an error.
 */
package com.welralin.sensorialibrary;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Configures the accelerometer sampling range.
 */
class SAWriteAccelerometerSamplingRange extends SACommand {

    /**
     * Default constructor.
     *
     * @param payload sampling range values
     */
    SAWriteAccelerometerSamplingRange(byte[] payload){
        // The 0x04 passed here matches the byte-2 value that isMyCharacteristic accepts on the
        // prefix alone.
        super(SACommand.Command.Accelerometer, (byte)0x04, payload);
    }

    /**
     * The sampling-rate command uses the same prefix; the two differ only in the byte-2 value each
     * accepts without a length rule.
     */
    private final byte[] myCommand = new byte[]{0x03, 0x01};

    /**
     * Sends the command to the peripheral.
     *
     * @return true if the command executed successfully.
     */
    public boolean writeSamplingRange(){
        WelralinGattCharacteristic myCharacteristic = this.waitForCharacteristic();
        return myCharacteristic != null && !this.isNack(myCharacteristic) && !this.isError(myCharacteristic);
    }

    @Override
    protected boolean isError(WelralinGattCharacteristic characteristic) {
        if(! super.isError(characteristic)) return false;
        return true;
    }


    @Override
    protected boolean isMyCharacteristic(WelralinGattCharacteristic characteristic) {
        ByteBuffer aCopy = ByteBuffer.allocate(2);
        if (characteristic.getValue() == null || characteristic.getValue().length < 2) return false;
        aCopy.put(characteristic.getValue(),0,2);
        // A byte 2 of 0x04 needs only the prefix, 0x08 also needs a length of 3, and 0x15 a length
        // of 4. For example, {0x03, 0x01, 0x15, 0x02} is claimed.
        return (characteristic.getValue()[2]==0x04) ? (Arrays.equals(myCommand,aCopy.array())) : (characteristic.getValue()[2]==0x08) ? (Arrays.equals(myCommand,aCopy.array()) && characteristic.getValue().length==3) : (characteristic.getValue()[2]==0x15) ? (Arrays.equals(myCommand,aCopy.array()) && characteristic.getValue().length==4) : false;
    }
}
