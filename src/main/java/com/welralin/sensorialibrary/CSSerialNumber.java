/*
 * Reads a device characteristic as text and claims one only when its UUID is 0x2a25.
 * readSerialNumber waits through the inherited waitForCharacteristic and returns null on no result
 * or on an internal error. A String value given to the constructor feeds getHex, while setValue
 * writes nothing.
 */
package com.welralin.sensorialibrary;

import android.bluetooth.BluetoothGattCharacteristic;

public class CSSerialNumber extends SACommand {
    CSSerialNumber() {

        super(Command.SerialNumber.getNumVal());
    }

    CSSerialNumber(String value) {
        super(Command.SerialNumber.getNumVal(), value);
    }

    private final short myCharacteristic = 0x2a25;

    /**
     * Takes the whole value as a string starting at offset 0.
     */
    String readSerialNumber() {
        WelralinGattCharacteristic c = waitForCharacteristic(false);
        if (c != null && !isInternalError()) {
            String retval = c.getStringValue(0);
            return retval;
        } else return null;
    }

    @Override
    String getHex() {
        // Expects the value to be a String; "12" renders as "3132", two hex digits per
        // default-charset byte.
        StringBuilder sb = new StringBuilder();
        for (byte b : ((String) value).getBytes())
            sb.append(String.format("%02X", b));
        return sb.toString();
    }

    @Override
    void setValue(BluetoothGattCharacteristic characteristic) {
        return;
    }

    @Override
    protected boolean isMyCharacteristic(WelralinGattCharacteristic characteristic) {
        Long l = BluetoothUtils.get16BitBluetoothUUID(characteristic.getUuid());
        if ((myCharacteristic == l.shortValue())) return true;
        return false;
    }
}
