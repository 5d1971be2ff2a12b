/*
 * Command for the GAP Device Name characteristic 0x2A00. Built without a value it reads the name,
 * built with a String it carries a name to write, and it recognises its characteristic by the
 * 16-bit UUID.
 */
package com.welralin.sensorialibrary;

import android.bluetooth.BluetoothGattCharacteristic;

class CSDeviceName extends SACommand {

    CSDeviceName() {
        super(SACommand.Command.DeviceName.getNumVal());
    }
    CSDeviceName(String value) {
        super(SACommand.Command.DeviceName.getNumVal(), value);
    }

    private final short myCharacteristic = (short)0x2A00;

    String readDeviceName() {
        WelralinGattCharacteristic characteristic;
        String retval;
        // Returns the characteristic's string from offset 0, or null when no characteristic
        // arrived or an internal error is set.
        characteristic = waitForCharacteristic(false);
        if (characteristic != null && !isInternalError()) {
            retval = characteristic.getStringValue(0);
            return retval;
        }
        else {
            return null;
        }
    }

    /**
     * True only when a characteristic arrived and no internal error is set.
     */
    boolean writeDeviceName() {
        WelralinGattCharacteristic characteristic;
        characteristic = waitForCharacteristic(false);
        if (characteristic != null && !isInternalError())
            return true;
        else
            return false;
    }

    @Override
    String getHex() {
        StringBuilder sb = new StringBuilder();
        // Uses bytes in the platform default charset, written as two uppercase hex digits each, so
        // "Ab" gives "4162".
        for(byte b : ((String)value).getBytes())
            sb.append(String.format("%02X", b));
        return sb.toString();
    }

    @Override
    void setValue(BluetoothGattCharacteristic characteristic) {
        characteristic.setValue(((String)value));
    }

    @Override
    protected boolean isMyCharacteristic(WelralinGattCharacteristic characteristic) {
        Long bluetoothUUID16 = BluetoothUtils.get16BitBluetoothUUID(characteristic.getUuid());
        if (myCharacteristic == bluetoothUUID16.shortValue()) {
            return true;
        }
        else
            return false;
    }
}
