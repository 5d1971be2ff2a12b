/*
 * Converts between 16-bit Bluetooth assigned numbers and full 128-bit UUIDs built on the standard
 * Bluetooth Base UUID. It also formats byte arrays as hex text, which the equality check reuses to
 * compare contents.
 */
package com.welralin.sensorialibrary;

import java.util.UUID;

public class BluetoothUtils {

    public static final long BT_UUID_UPPER_BITS = 0x0000000000001000L;
    public static final long BT_UUID_LOWER_BITS = 0x800000805f9b34fbL;

    /**
     * Places the 16-bit value in bits 32–47 of the high word, so 0x2A19 gives
     * 00002A19-0000-1000-8000-00805f9b34fb.
     */
    public static UUID get128BitBluetoothUUID(long uuid16bit) {
        return new UUID(BT_UUID_UPPER_BITS + (uuid16bit << 32), BT_UUID_LOWER_BITS);
    }

    /**
     * Only the high word is used; the low word is not compared against the base.
     */
    public static long get16BitBluetoothUUID(UUID uuid128bit_) {
        long mostSignificantBits = uuid128bit_.getMostSignificantBits();
        long uuid16bit = mostSignificantBits - BT_UUID_UPPER_BITS;
        uuid16bit = uuid16bit >> 32;
        return  uuid16bit;
    }
    public static String byteArrayToHexString(byte[] byteArray) {
        return byteArrayToHexString(byteArray, byteArray.length);
    }

    /**
     * Stops at the shorter of len and the array length, and each byte becomes two uppercase hex
     * digits and a space: {0x0A, 0xFF} gives "0A FF ".
     */
    public static String byteArrayToHexString(byte[] byteArray, int len) {
        StringBuilder stringBuilder = new StringBuilder(len);
        if (byteArray.length<len) {
            len = byteArray.length;
        }
        for (int i = 0; i < len; i++) {
            stringBuilder.append(String.format("%02X ", byteArray[i]));
        }
        return stringBuilder.toString();
    }

    public static boolean byteArrayEquals(byte[] byteArray1, byte[] byteArray2){
        boolean retval=false;
        // A null on either side gives false.
        if (byteArray1!=null && byteArray2!=null && byteArrayToHexString(byteArray1).equals(byteArrayToHexString(byteArray2))){
            retval=true;
        }
        return retval;
    }

    private BluetoothUtils() {}
}
