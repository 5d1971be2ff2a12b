package com.welralin.sensorialibrary;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Restores the gyroscope's default calibration values (OPCODE = 0x05).
 * <table><b><caption style="caption-side: bottom;">Gyroscope default calibration values Packet</caption></b>
 * <tr><th>OPCODE	</th><th>1F command extension	</th><th>0x05</th></tr>
 * <tr><td>Command Payload</td><td>None	</td></tr>
 * </table>
 */
class SARestoreGyroscopeDefaults extends SACommand {
    /**
     * First two bytes every reply to this command must carry; the third byte then tells success
     * (5), failure (8) or error (21).
     */
    private final byte[] myCommand = new byte[]{0x03, 0x02};

    SARestoreGyroscopeDefaults() {
        super(SACommand.Command.Gyroscope, (byte) 0x05);
    }

    /**
     * Blocks until a matching reply arrives; a null reply, a NACK or an error reply all count as
     * failure.
     */
    boolean upload() {
        WelralinGattCharacteristic characteristic = waitForCharacteristic();
        return ((characteristic != null) && !isNack(characteristic) && !isError(characteristic));

        //Device response for successful operation: 1F030205
        //Device response for unsuccessful operation: 1F030208 or 1F0302 15 xx, where xx ER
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
        // Only the first two bytes are copied, so replies from other commands sharing byte 2 are
        // told apart by this prefix alone.
        ByteBuffer aCopy = ByteBuffer.allocate(2);
        if (characteristic.getValue() == null || characteristic.getValue().length < 2) return false;
        aCopy.put(characteristic.getValue(), 0, 2);

        // A success reply is accepted at any length, while the failure forms below must also match
        // an exact length.
        if (characteristic.getValue()[2] == 5) {//operation successful
            return Arrays.equals(myCommand, aCopy.array());
        }
        //operation not successful or not possible to attend it
        else if (characteristic.getValue()[2] == 8) {//1F030208
            // The bare failure reply is exactly three bytes; a longer one with byte 2 equal to 8
            // is not treated as ours.
            return Arrays.equals(myCommand, aCopy.array()) && (characteristic.getValue().length == 3);
        } else if (characteristic.getValue()[2] == 21) {//1F0302 15 xx, where xx ER
            // The error form carries one trailing error byte, so exactly four bytes are expected.
            return Arrays.equals(myCommand, aCopy.array()) && (characteristic.getValue().length == 4);
        }
        return false;
    }
}
