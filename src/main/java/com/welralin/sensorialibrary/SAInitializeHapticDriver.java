package com.welralin.sensorialibrary;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * @ingroup sensorialibrary
 *
 * @brief This class holds all the information and procedures necessary for initializing the Haptic driver.
 */
public class SAInitializeHapticDriver extends SACommand {

    /**
     * These are the first two response bytes that identify a reply to this command.
     */
    private final byte[] myCommand = new byte[]{0x06, 0x01};

    //------------------------------------------------------------------------
    SAInitializeHapticDriver(byte[] _uuid)
    //------------------------------------------------------------------------
    {
        super(Command.HapticDriverInitialize, _uuid);
    }

    //------------------------------------------------------------------------
    /**
     *   @brief Haptic driver initialization.
     *   @returns If successful - return true.
    */
    public boolean initializeAutoCalibration()
    //------------------------------------------------------------------------
    {
        // A null result means no matching characteristic arrived, and it is treated as failure.
        WelralinGattCharacteristic characteristic = waitForCharacteristic();

        // check if error occurred
        if(characteristic == null || isNack(characteristic))
            return false;

        // result code
        byte code = characteristic.getValue()[3];

        // success: code == 0
        if(code == 0x00)
        {
            WelralinSdk.SdkLog(Log.DEBUG, "HapticDriver", "Haptic Driver Initialization/Calibration Successful");
            return true;
        }

        WelralinSdk.SdkLog(Log.DEBUG, "HapticDriver", "Haptic Driver Initialization/Calibration Not Successful");

        // Parse the code for debugging so we can see what happened
        switch(code)
        {
            // Each nonzero code is mapped to a specific error so callers can tell the failures
            // apart. Any unknown code falls back to a generic driver failure.
            case 0x01: {
                setError(SAErrors.ERROR_NO_HAPTIC_DRIVER_FOUND);
                break;
            }
            case 0x02: {
                setError(SAErrors.ERROR_NO_CALIBRATION_PARAM_FOUND);
                break;
            }
            case 0x03: {
                setError(SAErrors.ERROR_CALIBRATION_FAILED);
                break;
            }
            default: {
                setError(SAErrors.ERROR_HAPTIC_DRIVER_FAILED);
                break;
            }
        }

        return false;
    }

    /**
     * Checks if there was an error.
     * @param characteristic characteristic to check
     * @return true if characteristic has an error
     */
    protected boolean isError(WelralinGattCharacteristic characteristic)
    {
        // This adds nothing to the base check; it returns exactly what super.isError returns.
        if(!super.isError(characteristic))
            return false;
        return true;
    }

    /**
     * Checks if this command request is the same as the characteristic.
     * @param characteristic characteristic to check
     * @return true if the characteristic is the same as the command
     */
    @Override protected boolean isMyCharacteristic(WelralinGattCharacteristic characteristic)
    {
        // get payload and ignore the rest
        ByteBuffer aCopy = ByteBuffer.allocate(2);
        // Only the first two bytes are compared. A value shorter than two bytes is not a reply.
        if (characteristic.getValue() == null || characteristic.getValue().length < 2) return false;
        aCopy.put(characteristic.getValue(), 0, 2);

        return (Arrays.equals(myCommand, aCopy.array()));
    }
}
