/*
 * Sends a protocol-type setting to channel 0, 1 or 2 and recognises its reply by the two-byte
 * prefix {0x04, channel+1}. putProtocolType blocks on waitForCharacteristic and succeeds only for
 * a reply that is neither a NACK nor an error. isError maps a byte-3 value of 0x01 to an
 * invalid-protocol error.
 */
package com.welralin.sensorialibrary;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Sets the Channel Protocol type.
 */
class SASetChannelProtocolType extends SACommand {

    /**
     * Construct the channel protocol type, per SACommand properties.
     *
     * @param channel  the commands target channel.
     * @param payload  the channel protocol type values.
     */
    SASetChannelProtocolType(short channel, byte[] payload){
        // The 0x04 passed here matches the byte-2 value that isMyCharacteristic accepts on the
        // prefix alone. Channel values other than 0 and 1 select Channel2.
        super(channel == 0 ? SACommand.Command.Channel0 : channel == 1 ? SACommand.Command.Channel1 : SACommand.Command.Channel2, (byte)0x04, payload);
        // The field initializers have already run by now, so this overwrite sticks; channel 0
        // gives {0x04, 0x01}.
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
        // Because && stops at the first false, isError runs only after a non-null, non-NACK reply.
        return myCharacteristic != null && !this.isNack(myCharacteristic) && !this.isError(myCharacteristic);
    }


    @Override
    protected boolean isError(WelralinGattCharacteristic characteristic) {
        if(! super.isError(characteristic)) return false;
        // Other byte-3 values still count as errors but record no error code here.
        if (characteristic.getValue()[3] == 0x01) setError(SAErrors.ERROR_INVALID_CHANNEL_PROTOCOL);
        return true;
    }


    @Override
    protected boolean isMyCharacteristic(WelralinGattCharacteristic characteristic) {
        WelralinSdk.SdkLog(Log.DEBUG, "isMyCharacteristic", SAWelralinControlPointService.ToHexString(characteristic.getValue()) );
        WelralinSdk.SdkLog(Log.DEBUG, "myCommand", SAWelralinControlPointService.ToHexString(myCommand));
        ByteBuffer aCopy = ByteBuffer.allocate(2);
        if (characteristic.getValue() == null || characteristic.getValue().length < 2) return false;
        aCopy.put(characteristic.getValue(),0,2);
        // A byte 2 of 0x04 needs only the prefix, 0x08 needs the prefix and a length of 3, and
        // 0x15 or 0x09 need the prefix and a length of 4; anything else is rejected. For example,
        // {0x04, 0x01, 0x09, 0x01} is claimed on channel 0, and isError can then read its byte 3.
        return (characteristic.getValue()[2]==0x04) ? (Arrays.equals(myCommand,aCopy.array())) : (characteristic.getValue()[2]==0x08) ? (Arrays.equals(myCommand,aCopy.array()) && characteristic.getValue().length==3) : ((characteristic.getValue()[2]==0x15 || characteristic.getValue()[2]==0x09) ? (Arrays.equals(myCommand,aCopy.array()) && characteristic.getValue().length==4) : false);
    }
}
