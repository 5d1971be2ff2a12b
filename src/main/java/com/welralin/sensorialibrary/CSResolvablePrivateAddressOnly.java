/*
 * Reads the one-byte characteristic with UUID 0x2AC9 as a Boolean.
 */
package com.welralin.sensorialibrary;

import android.bluetooth.BluetoothGattCharacteristic;

class CSResolvablePrivateAddressOnly extends SACommand {
    CSResolvablePrivateAddressOnly() {
        super(Command.ResolvablePrivateAddressOnly.getNumVal());
    }

    private final short myCharacteristic = 0x2AC9;

    /**
     * Returns true only when byte 0 is zero, so 0x01 yields false. It returns null when no
     * characteristic is received or an internal error is flagged.
     */
    Boolean readData() {
        WelralinGattCharacteristic c = waitForCharacteristic(false);
        if (c != null && !isInternalError()) {
            Boolean retval = (c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)) == 0;
            return retval;
        } else return null;
    }

    @Override
    protected boolean isMyCharacteristic(WelralinGattCharacteristic characteristic) {
        Long l = BluetoothUtils.get16BitBluetoothUUID(characteristic.getUuid());
        if ((myCharacteristic == l.shortValue())) return true;
        return false;
    }
}
