/*
 * Carries six short LED test settings plus a protocol, logging flags and a channel. The public
 * constructor sets the shorts and the defaults; the Parcel form holds only the three boolean
 * flags, one byte each. The other getters and setters just read or replace single fields.
 */
package com.welralin.sensorialibrary;

import android.os.Parcel;
import android.os.Parcelable;

public class SmokeTestPayload implements Parcelable{
    short command;
    short ledColor;
    short blinkCount;
    short onTime;
    short offTime;
    short reset;

    private ProtocolType protocol;
    private boolean    enabled;
    private boolean    transmitViaBle;
    private boolean    logToLocalMemory;
    /**
     * Private and assigned nowhere in this class, so getChannel() always returns 0.
     */
    private short      channel;

    public SmokeTestPayload(short command, short ledColor, short blinkCount, short onTime, short offTime, short reset) {
        this.command = command;
        this.ledColor = ledColor;
        this.blinkCount = blinkCount;
        this.onTime = onTime;
        this.offTime = offTime;
        this.reset = reset;

        // Defaults: enabled and BLE transmit on, local logging off, protocol H20.
        this.enabled = true;
        this.transmitViaBle = true;
        this.logToLocalMemory = false;
        this.protocol = ProtocolType.H20;
    }

    /**
     * Reads the flags in the order writeToParcel writes them. The shorts stay 0 and the protocol
     * stays null here.
     */
    private SmokeTestPayload(Parcel in)
    {
        // Any non-zero byte reads as true; writeToParcel writes only 1 or 0.
        this.enabled = in.readByte() != 0;
        this.transmitViaBle = in.readByte() != 0;
        this.logToLocalMemory = in.readByte() != 0;
    }

    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeByte((byte) (this.enabled? 1 : 0));
        dest.writeByte((byte) (this.transmitViaBle ? 1 : 0));
        dest.writeByte((byte) (this.logToLocalMemory ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SmokeTestPayload> CREATOR = new Parcelable.Creator<SmokeTestPayload>() {
        public SmokeTestPayload createFromParcel(Parcel in) {
            return new SmokeTestPayload(in);
        }
        public SmokeTestPayload[] newArray(int size) {
            return new SmokeTestPayload[size];
        }
    };

    public short returnCommand() {
        return command;
    }

    public short returnLedColor() {
        return ledColor;
    }

    public short returnBlinkCount() {
        return blinkCount;
    }

    public short returnOnTime() {
        return onTime;
    }

    public short returnOffTime() {
        return offTime;
    }

    public short returnReset() {
        return reset;
    }

    public void setProtocol(ProtocolType protocol) { this.protocol = protocol; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public void setTransmitViaBle(boolean transmitViaBle) { this.transmitViaBle = transmitViaBle; }

    public void setLogToLocalMemory(boolean logToLocalMemory) { this.logToLocalMemory = logToLocalMemory; }

    public ProtocolType getProtocol() { return protocol; }

    /**
     * Autoboxed from the primitive field, so the result is never null.
     */
    public Boolean getEnabled() {
        return enabled;
    }

    public short getChannel() {
        return channel;
    }
}
