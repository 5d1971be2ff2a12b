package com.welralin.sensorialibrary;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class SAAcquireHapticDriver extends SACommand {

    //Acquire Haptic Driver

    //0       //Frame Type = PACKET(0x06)
    //1       //CommandSet = SYSTEM(0x02)

    //Response byte 4 holds the detection result:
    //0x00: No Driver Detected.
    //Top three bits all set (0xE0): Haptic Driver Found.
    //Any other value: Haptic Driver Failed.

    private final byte[] myCommand = { 0x06,                        //Frame Type
            0x02};                        //Haptic Driver Detection

    /**
     * The response is matched by its frame type and command set bytes, not by the command passed
     * to super.
     */
    SAAcquireHapticDriver() {
        super(Command.HapticDriverDetectI2C);
    }

    boolean isAcquired() {

        final byte hapticDetectionSuccess = (byte) 0xE0;

        boolean result = false;

        //Wait for Response
        WelralinGattCharacteristic characteristic = waitForCharacteristic();

        //If nothing came back or if we got a NACK
        if (characteristic == null || isNack(characteristic)) {
            // A timeout and a NACK are both reported as no driver found, the same error as a 0x00
            // status byte.
            setError(SAErrors.ERROR_NO_HAPTIC_DRIVER_FOUND);
            return result;
        }

        //Otherwise lets check the status
        final byte[] response = characteristic.getValue();

        //Check the result
        byte status = (byte) (response[4] & 0xE0);

        // Only the top three bits are compared, so 0xE5 passes while 0xC0 fails.
        if (status == hapticDetectionSuccess) {
            result = true;
            WelralinSdk.SdkLog(Log.DEBUG, "HapticDriver", "Haptic Driver Acquire Successful");
        } else {
            WelralinSdk.SdkLog(Log.DEBUG, "HapticDriver", "Haptic Driver Acquire Not Successful");
            byte haptic_status = response[4];

            // The switch tests the whole byte, so only an exact 0x00 means no driver. A value such
            // as 0x05 has its top bits clear but is still reported as a failed driver.
            switch (haptic_status) {
                case (byte) 0x00:
                    setError(SAErrors.ERROR_NO_HAPTIC_DRIVER_FOUND);
                    break;
                default:
                    setError(SAErrors.ERROR_HAPTIC_DRIVER_FAILED);
                    break;
            }
        }

        return (result);
    }

    @Override
    protected boolean isMyCharacteristic(WelralinGattCharacteristic characteristic) {

        // Same two byte prefix match as the other acquire commands; the value must hold at least
        // two bytes.
        ByteBuffer aCopy = ByteBuffer.allocate(2);
        if (characteristic.getValue() == null || characteristic.getValue().length < 2) return false;
        aCopy.put(characteristic.getValue(), 0, 2);
        return (Arrays.equals(myCommand,aCopy.array()));
    }
}
