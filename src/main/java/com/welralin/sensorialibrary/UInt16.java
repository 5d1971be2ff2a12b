package com.welralin.sensorialibrary;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * UInt16 class represents a U-16 bit unsigned integer value.
 *
 */

class UInt16 extends java.lang.Number
{
    private final static String TAG = UInt16.class.getSimpleName();
    private int value;

    /**
     * MIN_VALUE is the smallest value that a UInt16 may have.
     */
    final static int MIN_VALUE = 0x0000;
    /**
     * MAX_VALUE is the largest value that a UInt16 may have.
     */
    final static int MAX_VALUE = 0xFFFF;

    /**
     * Constructs a new {@code UInt16} instance with the given value.
     * Negative values are offset past {@code Short.MAX_VALUE}.
     *
     * @param v the value to which the UInt16 is initialized.
     * @throws NumberFormatException if the resulting value is out of range.
     */
    UInt16(int v)
    {
        super();

        // Negative input is mapped to Short.MAX_VALUE plus its magnitude rather than to its two's
        // complement, so -1 becomes 32768, not 65535.
        if(v < 0)
            value = Short.MAX_VALUE + Math.abs(v);
        else
            value = v;

        // Reached by input above 65535 or below -32768, since -32768 maps to 65535 and -32769 to
        // 65536.
        if (value < MIN_VALUE || value > MAX_VALUE)
            throw new NumberFormatException("Invalid UInt16 value");
    }

    /**
     * Constructs a new {@code UInt16} instance with the value given by the
     * specified {@code String}.
     *
     * @param v the string representation of the UInt16.
     * @throws NumberFormatException if the string does not contain a valid UInt16.
     */
    UInt16(String v)
    {
        // Parsing is decimal; a non-numeric or empty string throws NumberFormatException from
        // Integer.parseInt.
        this(Integer.parseInt(v));
    }


    @Override
    public byte byteValue()
    {
        return (byte) value;
    }

    /**
     * Compares this UInt16 with the specified UInt16.
     *
     * @param u the UInt16 to be compared.
     * @return a negative value if this UInt16 is less than {@code u},
     * 0 if they are equal, and a positive value if it is greater.
     */
    int compareTo(UInt16 u) {
        // Subtraction cannot overflow because both values lie in 0..65535.
        return value - u.value;
    }

    @Override
    public double doubleValue()
    {
        return value;
    }

    @Override
    public boolean equals(Object o)
    {
        return (o instanceof UInt16) && (((UInt16) o).value == value);
    }

    @Override
    public float floatValue()
    {
        return value;
    }

    @Override
    public int hashCode()
    {
        return value;
    }

    @Override
    public int intValue()
    {
        return value;
    }

    @Override
    public long longValue()
    {
        return value;
    }

    @Override
    public short shortValue()
    {
        return (short) value;
    }

    @Override
    public String toString()
    {
        return value + "";
    }

    /**
     * Returns the two low-order bytes of the value in big-endian order.
     */
    public byte [] GetCommand(){
        // Writes the int big-endian into four bytes and keeps the last two, so 0x1234 yields
        // {0x12, 0x34}.
        ByteBuffer  returnByte = ByteBuffer.allocate(2);

        ByteBuffer byteBuffer = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
        byteBuffer.putInt(value);

        returnByte.put(byteBuffer.array(),2,2);
        WelralinSdk.SdkLog(Log.INFO,TAG,"Bytes value is:"+ToHexString(returnByte.array()));

        return returnByte.array();
    }

    /**
     * Returns a hex string for the given bytes.
     */
    private String ToHexString(byte [] in){

        StringBuilder builder = new StringBuilder();
        for(byte b : in) {
            builder.append(String.format("%02x", b));
        }

        return builder.toString();
    }

}
