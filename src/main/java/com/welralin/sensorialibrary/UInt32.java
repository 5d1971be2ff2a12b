package com.welralin.sensorialibrary;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * UInt32 class represents a U-32 bit unsigned integer value.
 *
 */

public class UInt32 extends java.lang.Number implements Comparable<UInt32>
{
    /**
     * MIN_VALUE is the smallest value that a UInt32 may have.
     */
    public static final long MIN_VALUE = 0x00000000l;
    /**
     * MAX_VALUE is the largest value that a UInt32 may have.
     */
    public static final long MAX_VALUE = 0xFFFFFFFFl;

    private long value;

    private byte[] localBuffer = null;
    private boolean isBigEndian = true;



    /**
     * Constructs a new {@code UInt32} instance with the given value.
     * Negative values are offset past {@code Integer.MAX_VALUE}.
     *
     * @param v the value to which the UInt32 is initialized.
     * @throws NumberFormatException if the resulting value is out of range.
     */
    public UInt32(long v)
    {
        super();

        // Negative input is mapped to Integer.MAX_VALUE plus its magnitude, so -1 becomes
        // 2147483648, not 4294967295.
        if(v < 0)
            value = Integer.MAX_VALUE + Math.abs(v);
        else
            value = v;

        // The exception message says UInt16 even though the range checked is 32-bit.
        if ((value < MIN_VALUE) || (value > MAX_VALUE))
        {
            throw new NumberFormatException("Invalid UInt16 value");
        }
        // The getters read localBuffer: the value as four big-endian bytes.
        localBuffer = ByteBuffer.allocate(4).putInt((int) value).array();

    }

    /**
     * Constructs a new {@code UInt32} instance with the value given by the
     * specified {@code String}.
     *
     * @param v the string representation of the UInt32.
     * @throws NumberFormatException if the string does not contain a valid UInt32.
     */
    public UInt32(String v)
    {
        this(Long.parseLong(v));
    }

    /**
     * Creates an {@link UInt32} from 4 bytes starting at 0 in big-endian order.
     *
     * @param bytes The bytes.
     */
    public UInt32(byte[] bytes)
    {
        this(bytes, 0);
    }

    /**
     * Creates an {@link UInt32} from 4 bytes starting at 'offset' in big-endian
     * order.
     *
     * @param bytes  The bytes.
     * @param offset The offset to start at.
     */
    public UInt32(byte[] bytes, int offset)
    {
        this(bytes, offset, true);
    }

    /**
     * Creates an {@link UInt32} from 4 bytes starting from offset. The byte
     * order is optional.
     *
     * @param bytes    The bytes.
     * @param offset   The offset to start at.
     * @param bigEndian True if big-endian, false if little-endian.
     */
    public UInt32(byte[] bytes, int offset, boolean bigEndian)
    {
        this(bytes, offset, bigEndian, 4);
    }

    /**
     * Creates an {@link UInt32} from len bytes starting from offset. The byte
     * order is optional.
     *
     * @param bytes    The bytes.
     * @param offset   The offset to start at.
     * @param bigEndian True if big-endian, false if little-endian.
     * @param len number of bytes to be converted to integer
     */
    public UInt32(byte[] bytes, int offset, boolean bigEndian, int len)
    {
        // This constructor fills localBuffer and isBigEndian, then value from them for compareTo,
        // equals, hashCode, toString and byteValue.
        super();

        ByteBuffer byteBuffer = null;
        if (bigEndian)
        {
            // Copies len bytes starting at offset; throws if fewer remain in the source array.
            byteBuffer = ByteBuffer.allocate(len).order(ByteOrder.BIG_ENDIAN);
        }
        else
        {
            byteBuffer = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
        }
        byteBuffer.put(bytes,offset,len);
        localBuffer = byteBuffer.array();
		// The int, long, short and float getters read from localBuffer, not from value.
		isBigEndian = bigEndian;
		value = longValue();
    }

    @Override
    public byte byteValue()
    {
        return (byte) value;
    }

    /**
     * Compares this UInt32 with the specified UInt32.
     *
     * @param u the UInt32 to be compared.
     * @return a negative integer if this UInt32 is less than {@code u},
     * 0 if they are equal, and a positive integer if it is greater.
     */
    public int compareTo(UInt32 u)
    {
        return Long.compare(value, u.value);
    }

    @Override
    public double doubleValue()
    {
        return value;
    }

    @Override
    public boolean equals(Object o)
    {
        return (o instanceof UInt32)
                && (((UInt32) o).value == value);
    }

    @Override
    public float floatValue()
    {
        // The unsigned value, in the buffer's own byte order.
        return longValue();
    }

    @Override
    public int hashCode()
    {
        return (int) value;
    }

    @Override
    public int intValue()
    {
    	int retVal = 0;
    	if (isBigEndian)
    	{
    		// Takes at most the first four bytes, with the first as most significant;
    		// {0x00,0x00,0x01,0x02} yields 258.
    		for (int i = 0; i < localBuffer.length && i < 4; i++)
    		{
                // NOTE: & 0xFF treats the byte as an unsigned value.
    			retVal = ((retVal << 8) + (localBuffer[i] & 0xFF));
    		}
    	}
    	else
    	{
    		// Every buffer byte is summed at shift 8*i; bytes past the fourth shift by 32 or more
    		// and are lost when cast to int.
    		for (int i = 0; i < localBuffer.length; i++)
    		{
    			retVal = (int)(retVal + ((localBuffer[i] & 0xFFL) << (8 * i)));
    		}
    	}
        return retVal;
    }

    @Override
    public long longValue()
    {
    	long retVal = 0;
    	if (isBigEndian)
    	{
    		// Up to eight bytes fit in a long; with the usual four bytes the result is the full
    		// unsigned 32-bit value, e.g. {0xFF,0xFF,0xFF,0xFF} gives 4294967295.
    		for (int i = 0; i < localBuffer.length && i < 8; i++)
    		{
                // NOTE: & 0xFF treats the byte as an unsigned value.
    			retVal = ((retVal << 8) + (localBuffer[i] & 0xFF));
    		}
    	}
    	else
    	{
    		for (int i = 0; i < localBuffer.length; i++)
    		{
    			retVal += (localBuffer[i] & 0xFFL) << (8 * i);
    		}
    	}
        return retVal;
    }

    @Override
    public short shortValue()
    {
    	int retVal = 0;
    	if (isBigEndian)
    	{
    		// The first four bytes count, then the final cast keeps the low 16 bits, so a
    		// four-byte big-endian buffer yields its lower 16 bits.
    		for (int i = 0; i < localBuffer.length && i < 4; i++)
    		{
    			retVal = (retVal << 8) + (localBuffer[i] & 0xFF);
    		}
    	}
    	else
    	{
    		// Every byte is added in, then the final cast keeps the low 16 bits, so a
    		// little-endian buffer yields its first two bytes.
    		for (int i = 0; i < localBuffer.length; i++)
    		{
    			retVal = (int) (retVal + (((short) localBuffer[i] & 0xFFL) << (8 * i)));
    		}
    	}
        return (short) retVal;
    }

    @Override
    public String toString() {
        return value + "";
    }
}
