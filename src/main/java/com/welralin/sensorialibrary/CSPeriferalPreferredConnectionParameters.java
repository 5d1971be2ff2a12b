/*
 * Reads the connection-parameter characteristic, UUID 0x2A04, and unpacks it into a
 * PeripheralPreferredConnectionParameters. The read waits through the inherited
 * waitForCharacteristic, and it returns null when no characteristic arrives or an internal error
 * is set.
 */
package com.welralin.sensorialibrary;

import android.bluetooth.BluetoothGattCharacteristic;

class CSPeriferalPreferredConnectionParameters extends SACommand {
    CSPeriferalPreferredConnectionParameters() {
        super(Command.PeriferalPreferredConnectionParameters.getNumVal());
    }

    private final short myCharacteristic = 0x2A04;

    /**
     * Reads four unsigned 16-bit little-endian fields at offsets 0, 2, 4 and 6: minimum interval,
     * maximum interval, latency and timeout multiplier. shortValue keeps the low 16 bits, so 40000
     * becomes -25536.
     */
    PeripheralPreferredConnectionParameters readData() {
        WelralinGattCharacteristic c = waitForCharacteristic(false);
        if (c != null && !isInternalError()) {
            PeripheralPreferredConnectionParameters retval = new PeripheralPreferredConnectionParameters(c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0).shortValue(), c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2).shortValue(), c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 4).shortValue(), c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 6).shortValue());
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
