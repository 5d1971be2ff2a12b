/*
 * Asks the device to run a magnetometer calibration and judges the outcome from two replies.
 * triggerCalibration first waits for an acknowledgement of the command, then waits again for a
 * second reply whose bytes 3 and 4 carry the result. Success needs both replies to pass the NACK
 * and error checks and those two bytes to read 8 and 100. Replies are claimed by the prefix {0x03,
 * 0x03} alone.
 */
package com.welralin.sensorialibrary;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Request the Magnetometer calibration.
 */
class SATriggerCalibrationValues extends SACommand {

    /**
     * Construct the Command for triggering the Magnetometer calibration.
     * It is called internally by the Welralin SDK.
     */
    SATriggerCalibrationValues(){
        super(SACommand.Command.Magnetometer, (byte) 0x08);
    }

    private final byte[] myCommand = new byte[]{0x03, 0x03};

    /**
     * Request the firmware to trigger the Magnetometer calibration.
     *
     * @return true if calibration triggered successfully.
     */
    boolean triggerCalibration(){
        // The first reply only confirms that the command was accepted; a null, NACK or error reply
        // falls through to the final false.
        WelralinGattCharacteristic myCharacteristic1 = this.waitForCharacteristic();
        if(myCharacteristic1 != null && !this.isNack(myCharacteristic1) && !this.isError(myCharacteristic1)){
            // A second wait, called with false, fetches the reply that holds the result.
            WelralinGattCharacteristic myCharacteristic2 = waitForCharacteristic(false);
            // A missing second reply records the calibration-failed error. A second reply that is
            // a NACK or an error returns false without recording that code.
            if (myCharacteristic2 == null) {
                WelralinSdk.SdkLog(Log.DEBUG, "Magnetometer", "Magnetometer Calibration Not Successful");
                this.setError(SAErrors.ERROR_MAGNETOMETER_CALIBRATION_FAILED);
                return false;
            }else if (!this.isNack(myCharacteristic2) && !this.isError(myCharacteristic2)) {
                // Bytes 3 and 4 are read only after the second reply has passed the NACK and error
                // checks.
                byte mMagXOffset = myCharacteristic2.getValue()[3];
                byte mMagYOffset = myCharacteristic2.getValue()[4];
                if (!this.isNack(myCharacteristic2)) {
                    // Only the exact pair 8 and 100 counts as success; for example, 8 and 99
                    // records the calibration-failed error.
                    if (mMagXOffset == 8 && mMagYOffset == 100) {
                        WelralinSdk.SdkLog(Log.DEBUG, "Magnetometer", "Magnetometer Calibration Successful");
                        return true;
                    } else {
                        WelralinSdk.SdkLog(Log.DEBUG, "Magnetometer", "Magnetometer Calibration Not Successful");
                        this.setError(SAErrors.ERROR_MAGNETOMETER_CALIBRATION_FAILED);
                        return false;
                    }
                }
                return false;
            }else{
            return false;
        }
    }
        return false;
}

    /**
     * Adds nothing to the base check, so an error is whatever the base class reports.
     */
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
        // Byte 2 is never inspected, so any reply starting with {0x03, 0x03} is claimed, whatever
        // its status.
        return (Arrays.equals(myCommand,aCopy.array()));
    }
}
