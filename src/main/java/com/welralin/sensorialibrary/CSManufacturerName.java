/*
 * Reads a device characteristic as a string, and claims a characteristic only when its 16-bit UUID
 * is 0x2A29. A read blocks in the inherited waitForCharacteristic and returns null if nothing
 * arrives or an internal error is flagged. An instance can also carry a string value, which getHex
 * renders as hex, while setValue leaves the characteristic untouched.
 */
package com.welralin.sensorialibrary;

import android.bluetooth.BluetoothGattCharacteristic;

public class CSManufacturerName extends SACommand {
    CSManufacturerName() {

        super(Command.ManufacturerName.getNumVal());
    }

    CSManufacturerName(String value) {
        super(Command.ManufacturerName.getNumVal(), value);
    }

    /**
     * Compared in isMyCharacteristic against the short form of the characteristic's 16-bit UUID.
     */
    private final short myCharacteristic = 0x2A29;

    /**
     * Decodes the value from byte offset 0 to its end.
     */
    String readManufacturerName() {
        WelralinGattCharacteristic c = waitForCharacteristic(false);
        if (c != null && !isInternalError()) {
            String retval = c.getStringValue(0);
            return retval;
        } else return null;
    }

    @Override
    String getHex() {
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
