/*
 * Builds a channel-bits command for channel 0, 1 or 2 and decides which reply on the control
 * characteristic belongs to it. The constructor picks the channel command and records the expected
 * two-byte reply prefix {0x04, channel+1}. putProtocolType then waits for a reply and reports
 * success only when that reply is neither a NACK nor an error.
 */
package com.welralin.sensorialibrary;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Class to set the channel bits.
 */
class SASetChannelBits extends SACommand {

    /**
     * Construct the channel bits per SACommand properties.
     *
     * @param channel  the channel the command will be applied to.
     * @param payload  the channel bits values.
     */
    SASetChannelBits(short channel, byte[] payload){
        // Channel 0 and 1 select their own commands; any other value, not only 2, selects
        // Channel2.
        super(channel == 0 ? SACommand.Command.Channel0 : channel == 1 ? SACommand.Command.Channel1 : SACommand.Command.Channel2, payload);
        // Java runs the field initializer below as soon as super returns, so this overwrite
        // sticks. For example, channel 2 makes the expected prefix {0x04, 0x03}.
        myCommand[1] = (byte)(channel + 1);
    }

    private final byte[] myCommand = new byte[]{0x04, 0x00};


    /**
     * Sends the command to the peripheral.
     *
     * @return true if command executed successfully.
     */
    public boolean putProtocolType(){
        WelralinGattCharacteristic myCharacteristic = this.waitForCharacteristic();
        // Because && stops at the first false, isError, which may record an error code, runs only
        // for a non-null, non-NACK reply.
        return myCharacteristic != null && !this.isNack(myCharacteristic) && !this.isError(myCharacteristic);
    }


    @Override
    protected boolean isError(WelralinGattCharacteristic characteristic) {
        // ERROR_FAILURE is recorded only when the base class reports an error.
        if(!super.isError(characteristic)) return false;
        setError(SAErrors.ERROR_FAILURE);
        return true;
    }


    @Override
    protected boolean isMyCharacteristic(WelralinGattCharacteristic characteristic) {
        WelralinSdk.SdkLog(Log.DEBUG, "isMyCharacteristic", SAWelralinControlPointService.ToHexString(characteristic.getValue()) );
        WelralinSdk.SdkLog(Log.DEBUG, "myCommand", SAWelralinControlPointService.ToHexString(myCommand));
        ByteBuffer aCopy = ByteBuffer.allocate(2);
        if (characteristic.getValue() == null || characteristic.getValue().length < 2) return false;
        aCopy.put(characteristic.getValue(),0,2);
        // Byte 2 picks the rule: 0x06, 0x07 and 0x08 need only the matching prefix, 0x15 needs the
        // prefix and a length of exactly 4, and any other value is rejected. For example, the
        // channel 1 reply {0x04, 0x02, 0x08} is claimed.
        return (characteristic.getValue()[2]==0x06 || characteristic.getValue()[2]==0x07 || (characteristic.getValue()[2]==0x08 && characteristic.getValue().length>=4)) ? (Arrays.equals(myCommand,aCopy.array())) : (characteristic.getValue()[2]==0x08) ? (Arrays.equals(myCommand,aCopy.array()) && characteristic.getValue().length==3) :(characteristic.getValue()[2]==0x15) ? (Arrays.equals(myCommand,aCopy.array()) && characteristic.getValue().length==4) : false;
    }

}
