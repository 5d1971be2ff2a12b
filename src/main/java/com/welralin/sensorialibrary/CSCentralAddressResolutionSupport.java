/*
 * Reads the Central Address Resolution characteristic (0x2AA6) and reports it as a Boolean. Any
 * nonzero first byte means supported and zero means not. Null means the characteristic did not
 * arrive or an internal error was flagged.
 */
package com.welralin.sensorialibrary;

import android.bluetooth.BluetoothGattCharacteristic;

class CSCentralAddressResolutionSupport extends SACommand {

    CSCentralAddressResolutionSupport(){
        super(Command.CentralAddressResolutionSupport.getNumVal());
    }

    private final short myCharacteristic = 0x2AA6;

    Boolean readData(){
        // Stays null on failure, which keeps failure apart from a read of false.
        Boolean supported=null;
        WelralinGattCharacteristic characteristic = waitForCharacteristic(false);
        if (characteristic != null && !isInternalError()) {
            supported = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) != 0;
        }
        return supported;
    }

    @Override
    protected boolean isMyCharacteristic(WelralinGattCharacteristic characteristic) {
        Long uuid = BluetoothUtils.get16BitBluetoothUUID(characteristic.getUuid());
        if (myCharacteristic ==uuid.shortValue()) {
            return true;
        }
        return false;
    }
}
