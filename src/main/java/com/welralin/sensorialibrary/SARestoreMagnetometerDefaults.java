package com.welralin.sensorialibrary;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Restores the magnetometer's default calibration values (OPCODE = 0x05).
 * <table><b><caption style="caption-side: bottom;">Magnetometer default calibration values Packet</caption></b>
 * <tr><th>OPCODE	</th><th>1F command extension	</th><th>0x05</th></tr>
 * <tr><td>Command Payload	</td><td>None</td></tr>
 * </table>
 */
class SARestoreMagnetometerDefaults extends SACommand {
    /**
     * Reply prefix for this command; it differs from the gyroscope's only in the second byte,
     * which keeps the two replies apart.
     */
    private final byte[] myCommand = new byte[]{0x03, 0x03};

    SARestoreMagnetometerDefaults() {
        super(SACommand.Command.Magnetometer, (byte) 0x05);
    }

    /**
     * Blocks until a matching reply arrives; a null reply, a NACK or an error reply all count as
     * failure.
     */
    boolean upload() {
        WelralinGattCharacteristic characteristic = waitForCharacteristic();
        return ((characteristic != null) && !isNack(characteristic) && !isError(characteristic));

        //Device response for successful operation: 1F030305
        //Device response for unsuccessful operation: 1F030308 or 1F0303 15 xx, where xx ER
    }

    @Override
    protected boolean isError(WelralinGattCharacteristic characteristic) {
        if (!super.isError(characteristic)) {
            return false;
        }

        return true;
    }

    @Override
    protected boolean isMyCharacteristic(WelralinGattCharacteristic characteristic) {
        // Only the first two bytes are compared, so byte 2 alone chooses among the success,
        // failure and error forms.
        ByteBuffer aCopy = ByteBuffer.allocate(2);
        if (characteristic.getValue() == null || characteristic.getValue().length < 2) return false;
        aCopy.put(characteristic.getValue(), 0, 2);

        if (characteristic.getValue()[2] == 5) {//operation successful
            return Arrays.equals(myCommand, aCopy.array());
        }
        //operation not successful or not possible to attend it
        else if (characteristic.getValue()[2] == 8) {//1F030308
            // The bare failure reply is exactly three bytes long.
            return Arrays.equals(myCommand, aCopy.array()) && (characteristic.getValue().length == 3);
        } else if (characteristic.getValue()[2] == 21) {//1F0303 15 xx, where xx ER
            // The error reply is four bytes: prefix, 21, then one error byte.
            return Arrays.equals(myCommand, aCopy.array()) && (characteristic.getValue().length == 4);
        }
        return false;
    }
}
