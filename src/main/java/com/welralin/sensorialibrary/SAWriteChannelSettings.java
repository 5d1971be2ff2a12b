/*
 * Writes a block of settings to channel 0, 1 or 2 and confirms that the device took them. The
 * constructor chooses the channel command and sets the expected reply prefix {0x04, channel+1}.
 * writeData waits for a reply matched by that prefix and a byte-2 rule, and returns true only when
 * it is neither a NACK nor an error.
 */
package com.welralin.sensorialibrary;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Write the channel settings.
 */
class SAWriteChannelSettings extends SACommand{

    /**
     * Construct it to write the settings, per SACommand properties.
     *
     * @param channel  the command's target channel.
     * @param payload  the channel settings values.
     */
    SAWriteChannelSettings(short channel, byte[] payload){
        // Any channel other than 0 or 1 selects Channel2. The 0x02 passed here is the byte-2 value
        // later accepted on the prefix alone.
        super(channel == 0 ? SACommand.Command.Channel0 : channel == 1 ? SACommand.Command.Channel1 : SACommand.Command.Channel2, (byte) 0x02, payload);
        // This runs after the field initializer, so channel 2 expects {0x04, 0x03}.
        myCommand[1] = (byte)(channel + 1);
    }

    private final byte[] myCommand = new byte[]{0x04, 0x00};

    /**
     * Sends the command to the peripheral.
     *
     * @return true if the command executed successfully.
     */
    public boolean writeData(){
        WelralinGattCharacteristic myCharacteristic = this.waitForCharacteristic();
        // isError is reached only for a non-null, non-NACK reply.
        return myCharacteristic != null && !this.isNack(myCharacteristic) && !this.isError(myCharacteristic);
    }


    @Override
    protected boolean isError(WelralinGattCharacteristic characteristic) {
        if(! super.isError(characteristic)) return false;
        return true;
    }


    @Override
    protected boolean isMyCharacteristic(WelralinGattCharacteristic characteristic) {
        // The reply and the expected prefix are both logged as hex for comparison.
        WelralinSdk.SdkLog(Log.DEBUG, "isMyCharacteristic", SAWelralinControlPointService.ToHexString(characteristic.getValue()) );
        WelralinSdk.SdkLog(Log.DEBUG, "myCommand", SAWelralinControlPointService.ToHexString(myCommand));
        ByteBuffer aCopy = ByteBuffer.allocate(2);
        if (characteristic.getValue() == null || characteristic.getValue().length < 2) return false;
        aCopy.put(characteristic.getValue(),0,2);
        // A byte 2 of 0x02 needs only the prefix, 0x08 also needs a length of 3, and 0x15 a length
        // of 4; other values are rejected. For example, {0x04, 0x01, 0x15, 0x03} is claimed on
        // channel 0.
        return (characteristic.getValue()[2]==0x02) ? (Arrays.equals(myCommand,aCopy.array())) : (characteristic.getValue()[2]==0x08) ? (Arrays.equals(myCommand,aCopy.array()) && characteristic.getValue().length==3) : (characteristic.getValue()[2]==0x15) ? (Arrays.equals(myCommand,aCopy.array()) && characteristic.getValue().length==4) : false;
    }

}
