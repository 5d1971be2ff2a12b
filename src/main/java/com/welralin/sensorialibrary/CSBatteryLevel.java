/*
 * Reads the Battery Level characteristic (0x2A19) as one unsigned byte at offset 0. getHex and
 * setValue treat the inherited value as a String, hex-encoding its default-charset bytes or
 * writing it as text.
 */
package com.welralin.sensorialibrary;

import android.bluetooth.BluetoothGattCharacteristic;

class CSBatteryLevel extends SACommand {

    /**
     * 0x11 is the same value as BluetoothGattCharacteristic.FORMAT_UINT8.
     */
    public final static int FORMAT_UINT8 = 0x11;

    CSBatteryLevel(){
        super(Command.BatteryLevel.getNumVal());
    }

    private final short myCharacteristic = 0x2A19;

    int readBatteryLevel(){
        // A uint8 read can only give 0–255, so -1 marks a missing characteristic or an internal
        // error.
        int batteryLevel = -1;
        WelralinGattCharacteristic characteristic = waitForCharacteristic(false);
        if (characteristic != null && !isInternalError()) {
            batteryLevel = characteristic.getIntValue(FORMAT_UINT8, 0);
        }
        return batteryLevel;
    }

    @Override
    String getHex() {
        StringBuilder sb = new StringBuilder();
        for (byte b : ((String)value).getBytes()) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    @Override
    void setValue(BluetoothGattCharacteristic characteristic) {
        characteristic.setValue((String)value);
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
