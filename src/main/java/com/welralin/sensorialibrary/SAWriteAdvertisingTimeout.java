package com.welralin.sensorialibrary;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Configures the advertising timeout.
 */
class SAWriteAdvertisingTimeout extends SACommand {

    /**
     * Construct the advertising timout, per SACommand properties.
     *
     * @param payload the timeout value
     */
    SAWriteAdvertisingTimeout(byte[] payload){
        // Function byte 0x02 is sent with the timeout payload, which is passed through unchanged.
        super(SACommand.Command.SetAdvertisingSleepTimeout, (byte)0x02, payload);
    }

    /**
     * This is the reply prefix for the advertising sleep timeout command.
     */
    private final byte[] myCommand = new byte[]{0x01, 0x06};

    /**
     * Sends the command to the peripheral.
     *
     * @return true if the command executed successfully.
     */
    public boolean writeTimeout(){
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
        // Matching is on the first two bytes only, so ACK, NACK and error replies are all accepted
        // and then told apart by isNack and isError.
        return Arrays.equals(myCommand,aCopy.array());
    }

}
