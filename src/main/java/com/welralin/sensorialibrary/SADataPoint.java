/*
 * Holds one decoded sensor sample (raw channels, motion axes, tick, timing and loss counts) that
 * protocol decoders fill through package-private fields and callers read through getters. It moves
 * between Android components as a Parcelable, where writeToParcel and the Parcel constructor must
 * keep the same field order. It also renders itself as one CSV row whose 27 columns line up with
 * getRawDataHeaders.
 */
package com.welralin.sensorialibrary;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Welralin DataPoint is defined as the minimum struct containing data from Welralin hardwares.
 * This is the central point for all our data manipulation and reports.
 */
public class SADataPoint implements Parcelable{
    //raw data channels
    int [] channels = new int[8];
    //Accelerometers
    float [] accelerometer = new float[3];
    //Gyroscopes
    float [] gyroscope = new float[3];
    //Magnetometers
    float [] magnetometer = new float[3];
    //tick count
    int tick = 0;
    //System time when the data was received
    long timestamp;
    //sampling frequency
    int samplingFrequency;
    //actual sampling frequency
    int actualSamplingFrequency;
    //packets lost
    int packetsLost = 0;
    //private listing for the raw protocols
    ProtocolType protocolType = ProtocolType.UNKNOWN;

    public SADataPoint(){ timestamp = System.currentTimeMillis();}
    public SADataPoint(long timestamp){this.timestamp = timestamp;}

    /**
     * Getters return the internal arrays themselves, so a caller writing into them changes this
     * data point.
     */
    public int[] getChannels() {
        return channels;
    }

    public float[] getAccelerometers() {
        return accelerometer;
    }

    public float[] getGyroscopes() {
        return gyroscope;
    }

    public float[] getMagnetometers() {
        return magnetometer;
    }

    public int getTickCount() {
        return tick;
    }

    public int getNominalSamplingRate() {
        return samplingFrequency;
    }

    public int getActualSamplingRate() {
        return actualSamplingFrequency;
    }

    public ProtocolType getProtocolType() {
        return protocolType;
    }

    public int getPacketsLost() {
        return packetsLost;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly, so a new field has to go
        // into both places at the same position.
        dest.writeLong(timestamp);
        dest.writeIntArray(channels);
        dest.writeFloatArray(accelerometer);
        dest.writeFloatArray(gyroscope);
        dest.writeFloatArray(magnetometer);
        dest.writeInt(tick);
        dest.writeInt(packetsLost);
        dest.writeInt(actualSamplingFrequency);
        dest.writeInt(samplingFrequency);
        // Protocol type is sent as its byte value and is mapped back by ProtocolType.get when
        // read.
        dest.writeByte(protocolType.getByteVal());
    }

    /**
     * Raw Data CSV header
     *
     * @return CSV header line
     */
    static public String getRawDataHeaders() {

        return "Tag,AutoTag,Tick,T,S0,S1,S2,Ax,Ay,Az,Gx,Gy,Gz,Mx,My,Mz,HRM,S3,S4,S5,S6,S7,Yaw,Pitch,Roll,RSSI,Timestamp";
    }

    /**
     * Raw Data CSV
     *
     * @return Raw Data CSV records
     */
    public String toRawDataString() {
        // The US locale keeps floats using a dot, so they never add extra comma separators, and
        // empty strings fill Tag, AutoTag, HRM, Yaw, Pitch, Roll and RSSI. T is elapsed
        // milliseconds from the tick and the nominal rate; for example, tick 500 at 250 Hz gives
        // 2000, and a rate of 0 gives -1 instead of dividing by zero.
        return String.format(Locale.US, "%s,%s,%d,%d,%d,%d,%d,%f,%f,%f,%f,%f,%f,%f,%f,%f,%s,%d,%d,%d,%d,%d,%s,%s,%s,%s,%s",
                "",
                "",
                getTickCount(),
                //t
                samplingFrequency == 0 ? -1 : (tick*1000L) / (samplingFrequency),
                //channels
                channels[0], channels[1],channels[2], accelerometer[0], accelerometer[1], accelerometer[2], gyroscope[0],
                gyroscope[1], gyroscope[2], magnetometer[0], magnetometer[1], magnetometer[2],
                "",channels[3],channels[4],channels[5], channels[6], channels[7],
                "",
                "",
                "",
                "",
				getTimestampString());

    }

    private SADataPoint(Parcel in) {
        timestamp = in.readLong();
        // readIntArray and readFloatArray fill the preallocated arrays, so the written lengths (8,
        // 3, 3, 3) must match these field sizes or reading throws.
        in.readIntArray(channels);
        in.readFloatArray(accelerometer);
        in.readFloatArray(gyroscope);
        in.readFloatArray(magnetometer);
        tick = in.readInt();
        packetsLost = in.readInt();
        actualSamplingFrequency = in.readInt();
        samplingFrequency = in.readInt();
        protocolType = ProtocolType.get(in.readByte());
    }

    /**
     * get timestamp in string format
     * @return SADataPoint creation timestamp
     */
    private String getTimestampString(){
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe, and
        // the time is rendered in the device's default time zone.
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

        Date data = new Date(timestamp);
        return simpleDateFormat.format(data);
    }

    /**
     * Android uses this static CREATOR to rebuild data points from a Parcel.
     */
    public static final Parcelable.Creator<SADataPoint> CREATOR
            = new Parcelable.Creator<SADataPoint>() {
        public SADataPoint createFromParcel(Parcel in) {
            return new SADataPoint(in);
        }

        public SADataPoint[] newArray(int size) {
            return new SADataPoint[size];
        }
    };
}
