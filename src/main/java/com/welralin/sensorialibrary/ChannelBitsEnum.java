/*
 * Maps channel flag names to byte codes 0x06, 0x07 and 0x08.
 */
package com.welralin.sensorialibrary;

public enum ChannelBitsEnum {
    Enable((byte) 0x06),
    Send(((byte) 0x07)),
    Store(((byte) 0x08));
    private byte byteVal;

    ChannelBitsEnum(byte byteVal) {
        this.byteVal = byteVal;
    }

    byte getByteVal() {
        return byteVal;
    }

    /**
     * Searches linearly and returns null for any unlisted byte, such as 0x05.
     */
    static ChannelBitsEnum get(byte value) {
        for (ChannelBitsEnum cbe : ChannelBitsEnum.values()) {
            if (cbe.getByteVal() == value) {
                return cbe;
            }
        }
        return null;
    }
}
