/*
 * Sends a sampling-period value to one of three channels and matches the device's reply to it.
 * Construction fixes the channel command and the expected prefix {0x04, channel+1}. putPeriod
 * waits for the reply and returns true only when it is neither a NACK nor an error; a byte-3 value
 * of 0x01 maps to an out-of-range sampling-period error.
 */
package com.welralin.sensorialibrary;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Sets the sampling period for a channel.
 */
class SASetSamplingPeriod extends SACommand {

    /**
     * Construct the sampling period command, per SACommand properties.
     * @param channel  the commands target channel
     * @param payload  the sampling period value
     */

    SASetSamplingPeriod(short channel, byte[] payload){
        // The 0x05 passed here is the byte-2 value that isMyCharacteristic accepts on the prefix
        // alone.
        super(channel == 0 ? SACommand.Command.Channel0 : channel == 1 ? SACommand.Command.Channel1 : SACommand.Command.Channel2, (byte)0x05, payload);
        // This runs after myCommand is initialised, so channel 1 yields the expected prefix {0x04,
        // 0x02}.
        myCommand[1] = (byte)(channel + 1);
    }

    private byte channel;

    private final byte[] myCommand = new byte[]{0x04, 0x00};


    /**
     * Sends the sampling period to the peripheral.
     * @return true when the setting is set
     */
    public boolean putPeriod(){
        WelralinGattCharacteristic myCharacteristic = this.waitForCharacteristic();
        // The && order keeps isError away from null and NACK replies.
        return myCharacteristic != null && !this.isNack(myCharacteristic) && !this.isError(myCharacteristic);
    }


    @Override
    protected boolean isError(WelralinGattCharacteristic characteristic) {
        if(! super.isError(characteristic)) return false;
        // Byte-3 values other than 0x01 still report failure but leave the error code unset here.
        if (characteristic.getValue()[3] == 0x01) setError(SAErrors.ERROR_INVALID_SAMPLING_PERIOD_RANGE);
        return true;
    }


    @Override
    protected boolean isMyCharacteristic(WelralinGattCharacteristic characteristic) {
        WelralinSdk.SdkLog(Log.DEBUG, "isMyCharacteristic", SAWelralinControlPointService.ToHexString(characteristic.getValue()) );
        WelralinSdk.SdkLog(Log.DEBUG, "myCommand", SAWelralinControlPointService.ToHexString(myCommand));
        ByteBuffer aCopy = ByteBuffer.allocate(2);
        if (characteristic.getValue() == null || characteristic.getValue().length < 2) return false;
        aCopy.put(characteristic.getValue(),0,2);
        // A byte 2 of 0x05 needs only the prefix, 0x08 needs the prefix and a length of 3, and
        // 0x15 or 0x09 need the prefix and a length of 4; other values are rejected. For example,
        // {0x04, 0x02, 0x08} matches for channel 1.
        return (characteristic.getValue()[2]==0x05) ? (Arrays.equals(myCommand,aCopy.array())) : (characteristic.getValue()[2]==0x08) ? (Arrays.equals(myCommand,aCopy.array()) && characteristic.getValue().length==3) : ((characteristic.getValue()[2]==0x15 || characteristic.getValue()[2]==0x09) ? (Arrays.equals(myCommand,aCopy.array()) && characteristic.getValue().length==4) : false);
    }
}
