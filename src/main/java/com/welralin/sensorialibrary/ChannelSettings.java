package com.welralin.sensorialibrary;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The ChannelSettings class holds parameters about the channel it belongs to.
 * Each channel has its own settings.
 */
public class ChannelSettings implements Parcelable {
    private short channel;
    private ProtocolType protocol = ProtocolType.H20;

    /**
     *
     * @param channel integer value of the channel
     * @param samplingPeriod sampling period
     * @param protocolType type of protocol
     * @param enabled true if enabled
     * @param transmitViaBle true if the channel data should be transmitted via BLE
     * @param logToLocalMemory true if the channel data should be stored in local memory
     */
    public ChannelSettings(short channel, short samplingPeriod, ProtocolType protocolType, boolean enabled, boolean transmitViaBle, boolean logToLocalMemory) {
        this.channel = channel;
        this.samplingPeriod = samplingPeriod;
        this.protocol = protocolType;
        this.enabled = enabled;
        this.transmitViaBle = transmitViaBle;
        this.logToLocalMemory = logToLocalMemory;
    }

    /**
     * Layout: byte 0 is the sampling period read unsigned, byte 1 the protocol, byte 2 the flags.
     * The channel number is not in the bytes and stays 0.
     */
    ChannelSettings(byte[] bb) {
        // Null if byte 1 matches no ProtocolType.
        protocol = ProtocolType.get(bb[1]);
        samplingPeriod = (short) (bb[0] & 0xff);
        enabled = ((bb[2] & 0x01) == 0x01);
        // Flag bits: bit 0 enabled, bit 2 log to memory, bit 3 transmit via BLE; e.g. 0x0D means
        // all three on.
        transmitViaBle = (((bb[2] >> 3) & 0x01) == 0x01);
        logToLocalMemory = (((bb[2] >> 2) & 0x01) == 0x01);
    }

    private short samplingPeriod;
    private boolean enabled = true;
    private boolean transmitViaBle = true;
    private boolean logToLocalMemory = false;

    /**
     * Set the protocol
     *
     * @param protocol the protocol type
     */
    public void setProtocol(ProtocolType protocol) {
        this.protocol = protocol;
    }

    /**
     * Set the sampling period
     *
     * @param samplingPeriod desired sampling period value
     */
    public void setSamplingPeriod(short samplingPeriod) {
        this.samplingPeriod = samplingPeriod;
    }

    /**
     * Set if this channel is currently enabled, that is if the
     * sensor should sample data or not for this channel
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Set if data should be transmitted via BLE
     *
     * @param transmitViaBle
     */
    public void setTransmitViaBle(boolean transmitViaBle) {
        this.transmitViaBle = transmitViaBle;
    }

    /**
     * Set if data should be stored in the sensor's local memory
     *
     * @param logToLocalMemory
     */
    public void setLogToLocalMemory(boolean logToLocalMemory) {
        this.logToLocalMemory = logToLocalMemory;
    }

    /**
     * Channel, sampling period, protocol (a protocol that matched no type comes back as UNKNOWN)
     * and the three flags travel through a Parcel.
     */
    private ChannelSettings(Parcel in) {
        channel = (short) in.readInt();
        samplingPeriod = (short) in.readInt();
        protocol = ProtocolType.get(in.readByte());
        enabled = in.readByte() != 0;
        transmitViaBle = in.readByte() != 0;
        logToLocalMemory = in.readByte() != 0;
    }

    public static final Creator<ChannelSettings> CREATOR = new Creator<ChannelSettings>() {
        @Override
        public ChannelSettings createFromParcel(Parcel in) {
            return new ChannelSettings(in);
        }

        @Override
        public ChannelSettings[] newArray(int size) {
            return new ChannelSettings[size];
        }
    };

    /**
     * Get the protocol
     */
    public ProtocolType getProtocol() {
        return protocol;
    }

    /**
     * Get the sampling period
     */
    public short getSamplingPeriod() {
        return samplingPeriod;
    }

    /**
     * Get if this channel is currently enabled, that is if the
     * sensor should sample data or not for this channel
     */
    public Boolean getEnabled() {
        return enabled;
    }

    /**
     * Get if data should be transmitted via BLE
     */
    public Boolean getTransmitViaBle() {
        return transmitViaBle;
    }

    /**
     * Get if data should be stored in the sensor's local memory
     */
    public Boolean getLogToLocalMemory() {
        return logToLocalMemory;
    }

    /**
     * Inverse of the byte-2 decoding in the byte constructor, e.g. BLE on, log off, enabled gives
     * 8 + 0 + 1 = 9.
     */
    byte channelBooleans2Byte() {
        return (byte) ((transmitViaBle ? 1 : 0) * 8 + (logToLocalMemory ? 1 : 0) * 4 + (enabled ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor.
        dest.writeInt(channel);
        dest.writeInt(samplingPeriod);
        dest.writeByte(protocol == null ? ProtocolType.UNKNOWN.getByteVal() : protocol.getByteVal());
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeByte((byte) (transmitViaBle ? 1 : 0));
        dest.writeByte((byte) (logToLocalMemory ? 1 : 0));
    }

    public short getChannel() {
        return channel;
    }
}
