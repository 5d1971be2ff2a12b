/*
 * Enumerates protocol types, each with a single-byte code used when settings are encoded.
 */
package com.welralin.sensorialibrary;

/**
 * Protocol type
 */
public enum ProtocolType {
    UNKNOWN((byte) 0x00), G20((byte) 0x01), H20((byte) 0x02), I20((byte) 0x03), J20((byte) 0x04),
    D20((byte) 0x0D), E20((byte) 0x0E), F20((byte) 0x0F);

    private byte byteVal;

    ProtocolType(byte byteVal) {
        this.byteVal = byteVal;
    }

    public byte getByteVal() {
        return byteVal;
    }

    /**
     * Returns the first constant whose current code matches, or null for an unlisted byte such as
     * 0x05.
     */
    public static ProtocolType get(byte value) {
        for (ProtocolType pt: ProtocolType.values()) {
            if (pt.getByteVal()==value){
                return pt;
            }
        }
        return null;
    }
    /**
     * Changes the code of that constant for the whole process, which alters what get matches and
     * what getByteVal writes.
     */
    public void setByteVal(byte byteVal) {
        this.byteVal = byteVal;
    }

}
