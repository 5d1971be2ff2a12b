/*
 * Sensor kinds, each tied to a fixed number; get(int) scans values() for that number and returns
 * null on no match, e.g. get(5).
 */
package com.welralin.sensorialibrary;

public enum SensorType {
    Unknown(0),
    Fsr(1),
    Nuanda(2);

    private int numVal;

    SensorType(int numVal) {
        this.numVal = numVal;
    }

    public static SensorType get(int value) {
        for(SensorType st : SensorType.values()) {
            if(st.getNumVal() == value)
                return st;
        }
        return null;
    }

    public int getNumVal() {
        return numVal;
    }
}
