/*
 * Reads the firmware revision string from a connected device and can render a string value as hex.
 * readFirmwareRevision blocks in waitForCharacteristic and then reads the text from offset 0, and
 * isMyCharacteristic matches only the 16-bit UUID 0x2A26.
 */
package com.welralin.sensorialibrary;

import android.bluetooth.BluetoothGattCharacteristic;

public class CSFirmwareRevision extends SACommand {

    CSFirmwareRevision() { super(Command.FirmwareRevision.getNumVal()); }

    CSFirmwareRevision(String theValue) { super(Command.FirmwareRevision.getNumVal(), theValue); }

    private final short myCharacteristic = 0x2A26;

    String readFirmwareRevision() {
        WelralinGattCharacteristic chart = waitForCharacteristic(false);
        if (chart == null) return null;
        if (isInternalError()) return null;
        String retval = chart.getStringValue(0);
        return retval;
    }

    @Override
    String getHex() {
        StringBuilder hex = new StringBuilder();
        StringBuilder finalString = hex;

        // Each byte of the platform-default encoding becomes two uppercase hex digits, so "1.0"
        // gives 312E30. value must hold a String, or the cast throws.
        for(byte byt:((String)value).getBytes()) finalString.append(String.format("%02X", byt));

        return finalString.toString();
    }


    @Override
    void setValue(BluetoothGattCharacteristic characteristic) {
    }

    @Override
    protected boolean isMyCharacteristic(WelralinGattCharacteristic characteristic) {
        Long s = BluetoothUtils.get16BitBluetoothUUID(characteristic.getUuid());
        if (s.shortValue() == myCharacteristic) return true;
        return false;
    }
}
