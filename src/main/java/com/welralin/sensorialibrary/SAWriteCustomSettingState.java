package com.welralin.sensorialibrary;

import android.util.Log;

/**
 * Writes a custom setting state, selecting the command from the given code.
 */
class SAWriteCustomSettingState extends SACommand{

    /**
     * Unknown codes fall back to the first channel command.
     */
    SAWriteCustomSettingState(short channel, byte[] payload){
        // The code picks the command: 0x10 and any unlisted value, such as 0x03, become Channel0.
        // The other codes are each mapped to their own command.
        super(channel == 0x10 ? SACommand.Command.Channel0 : channel == 0x02 ? SACommand.Command.LoadSystemWideDefaultSettings : channel == 0x04 ? SACommand.Command.ResetPowerCycleSystem : channel == 0x05 ? SACommand.Command.SetAdvertisingSleepTimeout : channel == 0x06 ? SACommand.Command.AutoWakeUpMode : channel == 0x0C ? SACommand.Command.Accelerometer : channel == 0x0D ? SACommand.Command.Gyroscope : channel == 0x07 ? SACommand.Command.DisableLed : channel == 0x08 ? SACommand.Command.EnableLed : channel == 0x09 ? SACommand.Command.DriveLed : SACommand.Command.Channel0, payload);
    }

    /**
     * The first reply that starts with this command's two bytes is used.
     */
    public boolean writeData(){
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
        // The hex string uses two characters per byte, so characters 4 to 6 hold byte 2, the
        // status code. A reply shorter than three bytes is not a reply.
        if (characteristic.getValue().length < 3) return false;
        WelralinSdk.SdkLog(Log.DEBUG, "isMyCharacteristic", SAWelralinControlPointService.ToHexString(characteristic.getValue()) );
        String response_characteristic = SAWelralinControlPointService.ToHexString(characteristic.getValue());
        if (response_characteristic.substring(4,6).equals("08")) {
            WelralinSdk.SdkLog(Log.DEBUG, "isMyCharacteristic", "Successful command response received.");
        } else if (response_characteristic.substring(4,6).equals("15")) {
            WelralinSdk.SdkLog(Log.DEBUG, "isMyCharacteristic", "NAK command response received.");
        } else if (response_characteristic.substring(4,6).equals("09")) {
            WelralinSdk.SdkLog(Log.DEBUG, "isMyCharacteristic", "Error command response received.");
        }
        // Only a reply with this command's prefix is claimed; the status checks above only add log
        // lines.
        return response_characteristic.startsWith(SAWelralinControlPointService.ToHexString(getCommand()).substring(0, 4));
    }

}
