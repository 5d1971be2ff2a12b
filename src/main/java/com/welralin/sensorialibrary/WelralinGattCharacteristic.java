package com.welralin.sensorialibrary;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * A characteristic as a GATT callback handed it over: its UUID, a copy of its value taken at
 * callback time (the platform reuses the characteristic object) and the callback status.
 */
class WelralinGattCharacteristic extends BluetoothGattCharacteristic implements QueueableComplexObject {

    private final int status;

    WelralinGattCharacteristic(BluetoothGattCharacteristic characteristic, int status) {
        super(characteristic.getUuid(), characteristic.getProperties(), characteristic.getPermissions());
        byte[] value = characteristic.getValue();
        // A null value is stored as an empty array, so a copy never holds a null value. The clone
        // keeps later changes to the platform's object out of this copy.
        setValue(value == null ? new byte[0] : value.clone());
        this.status = status;
    }

    /**
     * A notification, which carries no status of its own.
     */
    WelralinGattCharacteristic(BluetoothGattCharacteristic characteristic) {
        this(characteristic, BluetoothGatt.GATT_SUCCESS);
    }

    int getStatus() {
        return status;
    }

    @Override
    public QueueableComplexObject asComplexObject() {
        // The object is queued as it is and needs no conversion.
        return this;
    }
}
