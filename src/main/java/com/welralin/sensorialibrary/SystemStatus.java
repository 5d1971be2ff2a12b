/*
 * Turns a four-byte status record into named boolean flags and carries those flags across Android
 * Parcels. The byte-array constructor reads each flag from one bit of bytes 0 to 3, starting at
 * the lowest bit. The Parcel constructor and writeToParcel move each flag as a single byte, in one
 * fixed order that both must share. The no-argument constructor leaves every flag false.
 */
package com.welralin.sensorialibrary;

import android.os.Parcel;
import android.os.Parcelable;

public class SystemStatus implements Parcelable
{
    /**
     * Fields are declared in parcel order. The first eight map to bits 7 down to 0 of byte 0, and
     * AD7Enabled to AD0Enabled map to bits 7 down to 0 of byte 3.
     */
    public boolean batteryReadingActive = false;
    public boolean hasNandMemoryModule = false;
    public boolean SPIM2Comfigured = false;
    public boolean SPIM1Configured = false;
    public boolean SPIS0Configured = false;

    public boolean dataLoggerActive = false;
    public boolean batteryLevelUnderThreshold = false;
    public boolean coreInChangingMode = false;

    public boolean samplingReady = false;
    public boolean fileTableBuilt = false;

    public boolean listeningToEventChannel = false;
    public boolean listeningToChannel2 = false;
    public boolean listeningToChannel1 = false;
    public boolean listeningToChannel0 = false;

    public boolean coreConnectedViaBle = false;

    public boolean AD7Enabled = false;
    public boolean AD6Enabled = false;
    public boolean AD5Enabled = false;
    public boolean AD4Enabled = false;
    public boolean AD3Enabled = false;
    public boolean AD2Enabled = false;
    public boolean AD1Enabled = false;
    public boolean AD0Enabled = false;

    public SystemStatus()
    {
        return;
    }

    /**
     * The array needs at least four elements; a shorter one throws ArrayIndexOutOfBoundsException.
     * Extra bytes are ignored, and so are bits 2-7 of byte 1 and bits 5-7 of byte 2. For example,
     * byte 0 = 0x05 (binary 00000101) sets coreInChangingMode and dataLoggerActive and clears the
     * other six byte-0 flags.
     */
    public SystemStatus (byte[] systemStatusOctets)
    {
        coreInChangingMode = (systemStatusOctets[0] & 0x1) == 0x1;
        batteryLevelUnderThreshold = ((systemStatusOctets[0] >> 1) & 0x1) == 0x1;
        dataLoggerActive = ((systemStatusOctets[0] >> 2) & 0x1) == 0x1;
        SPIS0Configured = ((systemStatusOctets[0] >> 3) & 0x1) == 0x1;
        SPIM1Configured = ((systemStatusOctets[0] >> 4) & 0x1) == 0x1;
        SPIM2Comfigured = ((systemStatusOctets[0] >> 5) & 0x1) == 0x1;
        hasNandMemoryModule = ((systemStatusOctets[0] >> 6) & 0x1) == 0x1;
        // The byte is sign-extended to an int before the shift, but the mask after it keeps only
        // one bit. So 0x80 (-128) >> 7 gives -1, and -1 & 0x1 gives 1, which makes the flag true.
        batteryReadingActive = ((systemStatusOctets[0] >> 7) & 0x1) == 0x1;

        samplingReady = (systemStatusOctets[1] & 0x1) == 0x1;
        fileTableBuilt = ((systemStatusOctets[1] >> 1) & 0x1) == 0x1;

        coreConnectedViaBle = (systemStatusOctets[2] & 0x1) == 0x1;
        listeningToChannel0 = ((systemStatusOctets[2] >> 1) & 0x1) == 0x1;
        listeningToChannel1 = ((systemStatusOctets[2] >> 2) & 0x1) == 0x1;
        listeningToChannel2 = ((systemStatusOctets[2] >> 3) & 0x1) == 0x1;
        listeningToEventChannel = ((systemStatusOctets[2] >> 4) & 0x1) == 0x1;

        AD0Enabled = (systemStatusOctets[3] & 0x1) == 0x1;
        AD1Enabled = ((systemStatusOctets[3] >> 1) & 0x1) == 0x1;
        AD2Enabled = ((systemStatusOctets[3] >> 2) & 0x1) == 0x1;
        AD3Enabled = ((systemStatusOctets[3] >> 3) & 0x1) == 0x1;
        AD4Enabled = ((systemStatusOctets[3] >> 4) & 0x1) == 0x1;
        AD5Enabled = ((systemStatusOctets[3] >> 5) & 0x1) == 0x1;
        AD6Enabled = ((systemStatusOctets[3] >> 6) & 0x1) == 0x1;
        AD7Enabled = ((systemStatusOctets[3] >> 7) & 0x1) == 0x1;

        return;
    }


    /**
     * Reads 23 bytes in exactly the order writeToParcel writes them, and any nonzero byte counts
     * as true. A new field must be added at the same position in both methods, or every later flag
     * comes back shifted.
     */
    public SystemStatus(Parcel inPc)
    {
        batteryReadingActive = inPc.readByte() != 0;
        hasNandMemoryModule = inPc.readByte() != 0;
        SPIM2Comfigured = inPc.readByte() != 0;
        SPIM1Configured = inPc.readByte() != 0;
        SPIS0Configured = inPc.readByte() != 0;

        dataLoggerActive = inPc.readByte() != 0;
        batteryLevelUnderThreshold = inPc.readByte() != 0;
        coreInChangingMode = inPc.readByte() != 0;

        samplingReady = inPc.readByte() != 0;
        fileTableBuilt = inPc.readByte() != 0;

        listeningToEventChannel = inPc.readByte() != 0;
        listeningToChannel2 = inPc.readByte() != 0;
        listeningToChannel1 = inPc.readByte() != 0;
        listeningToChannel0 = inPc.readByte() != 0;

        coreConnectedViaBle = inPc.readByte() != 0;

        AD7Enabled = inPc.readByte() != 0;
        AD6Enabled = inPc.readByte() != 0;
        AD5Enabled = inPc.readByte() != 0;
        AD4Enabled = inPc.readByte() != 0;
        AD3Enabled = inPc.readByte() != 0;
        AD2Enabled = inPc.readByte() != 0;
        AD1Enabled = inPc.readByte() != 0;
        AD0Enabled = inPc.readByte() != 0;
    }

    /**
     * Android's Parcelable mechanism uses this creator to rebuild instances. newArray returns an
     * array whose slots are all null.
     */
    public static final Creator<SystemStatus> CREATOR = new Creator<SystemStatus>()
    {
        @Override
        public SystemStatus createFromParcel(Parcel in)
        {
            return new SystemStatus(in);
        }

        @Override
        public SystemStatus[] newArray(int size)
        {
            return new SystemStatus[size];
        }
    };

    @Override
    public int describeContents()
    {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeByte((byte) (batteryReadingActive ? 1 : 0));
        dest.writeByte((byte) (hasNandMemoryModule ? 1 : 0));
        dest.writeByte((byte) (SPIM2Comfigured ? 1 : 0));
        dest.writeByte((byte) (SPIM1Configured ? 1 : 0));
        dest.writeByte((byte) (SPIS0Configured ? 1 : 0));
        dest.writeByte((byte) (dataLoggerActive ? 1 : 0));
        dest.writeByte((byte) (batteryLevelUnderThreshold ? 1 : 0));
        dest.writeByte((byte) (coreInChangingMode ? 1 : 0));
        dest.writeByte((byte) (samplingReady ? 1 : 0));
        dest.writeByte((byte) (fileTableBuilt ? 1 : 0));
        dest.writeByte((byte) (listeningToEventChannel ? 1 : 0));
        dest.writeByte((byte) (listeningToChannel2 ? 1 : 0));
        dest.writeByte((byte) (listeningToChannel1 ? 1 : 0));
        dest.writeByte((byte) (listeningToChannel0 ? 1 : 0));
        dest.writeByte((byte) (coreConnectedViaBle ? 1 : 0));
        dest.writeByte((byte) (AD7Enabled ? 1 : 0));
        dest.writeByte((byte) (AD6Enabled ? 1 : 0));
        dest.writeByte((byte) (AD5Enabled ? 1 : 0));
        dest.writeByte((byte) (AD4Enabled ? 1 : 0));
        dest.writeByte((byte) (AD3Enabled ? 1 : 0));
        dest.writeByte((byte) (AD2Enabled ? 1 : 0));
        dest.writeByte((byte) (AD1Enabled ? 1 : 0));
        dest.writeByte((byte) (AD0Enabled ? 1 : 0));
    }
}
