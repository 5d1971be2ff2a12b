/*
 * Handles the Appearance characteristic (0x2A01) as a command. The constructor that takes a value
 * holds the Appearance that setValue writes as a little-endian uint16 and getHex renders.
 * readAppearance and writeAppearance both take their result from the characteristic returned by
 * waitForCharacteristic(false). isMyCharacteristic selects the matching characteristic by its
 * 16-bit UUID.
 */
package com.welralin.sensorialibrary;

import android.bluetooth.BluetoothGattCharacteristic;

class CSAppearance extends SACommand {

    private final short myCharacteristic = 0x2A01;

    CSAppearance(){
        super(Command.Appearance.getNumVal());
    }

    CSAppearance(Appearance value){
        super(Command.Appearance.getNumVal(),value);
    }

    Appearance readAppearance(){
        Appearance retval = null;
        WelralinGattCharacteristic characteristic = waitForCharacteristic(false);
        if (characteristic != null && !isInternalError()) {
            // Reads the uint16 at offset 0; values above 0x7FFF come back negative from shortValue
            // before lookup.
            retval = Appearance.get(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0).shortValue());
        }
        return retval;
    }

    /**
     * Success here means only that the characteristic came back with no internal error; the
     * written bytes are not checked.
     */
    boolean writeAppearance() {
        boolean retval = false;
        WelralinGattCharacteristic characteristic = waitForCharacteristic(false);
        if (characteristic != null && !isInternalError()) {
            retval = true;
        }
        return retval;
    }

    @Override
    String getHex() {
        // %02X sets only a minimum width, so 0x03C0 renders as "3C0" and 0x0040 as "40".
        return String.format("%02X", ((Appearance)value).getShortVal());
    }

    @Override
    void setValue(BluetoothGattCharacteristic characteristic) {
        characteristic.setValue(((Appearance)value).getShortVal(), BluetoothGattCharacteristic.FORMAT_UINT16, 0);
    }

    @Override
    protected boolean isMyCharacteristic(WelralinGattCharacteristic characteristic) {
        // Narrowing to short keeps the low 16 bits, which are then compared with 0x2A01.
        Long uuid = BluetoothUtils.get16BitBluetoothUUID(characteristic.getUuid());
        if (myCharacteristic ==uuid.shortValue()) {
            return true;
        }
        return false;
    }
}
