/*
 * Holds the four raw 16-bit connection values read from a peripheral and scales them on read. The
 * interval getters multiply by 1.25, the timeout getter multiplies by 10, and latency is returned
 * as stored.
 */
package com.welralin.sensorialibrary;

import android.os.Parcel;
import android.os.Parcelable;

public class PeripheralPreferredConnectionParameters implements Parcelable {
    private short minimumConnectionInterval;
    private short maximumConnectionInterval;
    private short slaveLatency;
    private short connectionSupervisionTimeoutMultiplier;

    PeripheralPreferredConnectionParameters(short minimumConnectionInterval, short maximumConnectionInterval, short slaveLatency, short connectionSupervisionTimeoutMultiplier) {
        this.minimumConnectionInterval = minimumConnectionInterval;
        this.maximumConnectionInterval = maximumConnectionInterval;
        this.slaveLatency = slaveLatency;
        this.connectionSupervisionTimeoutMultiplier = connectionSupervisionTimeoutMultiplier;
    }

    protected PeripheralPreferredConnectionParameters(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PeripheralPreferredConnectionParameters> CREATOR = new Creator<PeripheralPreferredConnectionParameters>() {
        @Override
        public PeripheralPreferredConnectionParameters createFromParcel(Parcel in) {
            return new PeripheralPreferredConnectionParameters(in);
        }

        @Override
        public PeripheralPreferredConnectionParameters[] newArray(int size) {
            return new PeripheralPreferredConnectionParameters[size];
        }
    };

    /**
     * A raw value of 24 yields 30.0. A raw value above 32767 arrives negative from the short cast
     * and scales to a negative result.
     */
    public float getMaximumConnectionInterval() {
        return maximumConnectionInterval * 1.25F;
    }

    public float getMinimumConnectionInterval() {
        return minimumConnectionInterval * 1.25F;
    }

    public short getSlaveLatency() {
        return slaveLatency;
    }

    /**
     * A raw value of 400 returns 4000, computed in int so the product cannot wrap.
     */
    public int getConnectionSupervisionTimeoutMultiplier() {
        return connectionSupervisionTimeoutMultiplier * 10;
    }
}
