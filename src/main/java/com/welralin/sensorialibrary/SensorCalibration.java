/*
 * Holds a sensor type and three float calibration parameters and moves them through an Android
 * Parcel. writeToParcel and the Parcel constructor must keep one order: the type's number as an
 * int, then A, B and C.
 */
package com.welralin.sensorialibrary;

import android.os.Parcel;
import android.os.Parcelable;

public class SensorCalibration implements Parcelable{
    public SensorType sensorType;
    public float calibrationParameterA;
    public float calibrationParameterB;
    public float calibrationParameterC;

    public SensorCalibration() {
        this.sensorType = SensorType.Unknown;
        this.calibrationParameterA = 0f;
        this.calibrationParameterB = 0f;
        this.calibrationParameterC = 0f;
    }

    public SensorCalibration(Parcel in) {
        int enumTmp = in.readInt();
        // The int is used as an index into values(), so this round-trips only while each numVal
        // equals its ordinal, as Unknown 0, Fsr 1, Nuanda 2 do now.
        this.sensorType = SensorType.values()[enumTmp];
        this.calibrationParameterA = in.readFloat();
        this.calibrationParameterB = in.readFloat();
        this.calibrationParameterC = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SensorCalibration> CREATOR = new Parcelable.Creator<SensorCalibration>() {
        public SensorCalibration createFromParcel(Parcel in) {
            return new SensorCalibration(in);
        }

        public SensorCalibration[] newArray(int size) {
            return new SensorCalibration[size];
        }
    };

    public void writeToParcel(Parcel dest, int flags) {
        int enumTmp = this.sensorType.getNumVal();
        dest.writeInt(enumTmp);
        dest.writeFloat(this.calibrationParameterA);
        dest.writeFloat(this.calibrationParameterB);
        dest.writeFloat(this.calibrationParameterC);
    }
}
