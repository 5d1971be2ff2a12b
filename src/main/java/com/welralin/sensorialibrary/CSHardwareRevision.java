/*
 * Reads the hardware revision string from a connected device and can turn a string value into
 * uppercase hex. readHardwareRevision waits for the characteristic, and isMyCharacteristic accepts
 * only characteristics whose 16-bit UUID is 0x2A27.
 */
package com.welralin.sensorialibrary;

import android.bluetooth.BluetoothGattCharacteristic;

public class CSHardwareRevision extends SACommand {

    CSHardwareRevision() { super(Command.HardwareRevision.getNumVal()); }

    CSHardwareRevision(String theValue) { super(Command.HardwareRevision.getNumVal(), theValue); }


    private final short myCharacteristic = 0x2A27;



    String readHardwareRevision() {
        WelralinGattCharacteristic chart = waitForCharacteristic(false);
        if (chart == null) return null;
        // A null result covers both a missing characteristic and a flagged internal error.
        // Otherwise the whole value is decoded as text from offset 0.
        if (isInternalError()) return null;
        String retval = chart.getStringValue(0);
        return retval;
    }

    @Override
    String getHex() {
        StringBuilder hex = new StringBuilder();
        StringBuilder finalString = hex;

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
