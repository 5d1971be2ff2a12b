/*
 * Maps each Bluetooth appearance code to a named constant and back: getShortVal gives a constant's
 * 16-bit code, and get scans all constants for the one holding a given code. Codes follow the
 * standard's layout of category times 64 plus a sub-category. For example, 193 is category 3,
 * sub-category 1, and every GENERIC_ constant has sub-category 0.
 */
package com.welralin.sensorialibrary;

/**
 * Bluetooth SIG appearance values, as held by the Appearance characteristic (0x2A01).
 */
public enum Appearance {
    UNKNOWN((short) 0),
    GENERIC_PHONE((short) 64),
    GENERIC_COMPUTER((short) 128),
    GENERIC_WATCH((short) 192),
    WATCH_SPORTS_WATCH((short) 193),
    GENERIC_CLOCK((short) 256),
    GENERIC_DISPLAY((short) 320),
    GENERIC_REMOTE_CONTROL((short) 384),
    GENERIC_EYE_GLASSES((short) 448),
    GENERIC_TAG((short) 512),
    GENERIC_KEYRING((short) 576),
    GENERIC_MEDIA_PLAYER((short) 640),
    GENERIC_BARCODE_SCANNER((short) 704),
    GENERIC_THERMOMETER((short) 768),
    THERMOMETER_EAR((short) 769),
    GENERIC_HEART_RATE_SENSOR((short) 832),
    HEART_RATE_SENSOR_HEART_RATE_BELT((short) 833),
    GENERIC_BLOOD_PRESSURE((short) 896),
    BLOOD_PRESSURE_ARM((short) 897),
    BLOOD_PRESSURE_WRIST((short) 898),
    HUMAN_INTERFACE_DEVICE((short) 960),
    KEYBOARD((short) 961),
    MOUSE((short) 962),
    JOYSTICK((short) 963),
    GAMEPAD((short) 964),
    DIGITIZER_TABLET((short) 965),
    CARD_READER((short) 966),
    DIGITAL_PEN((short) 967),
    BARCODE_SCANNER((short) 968),
    GENERIC_GLUCOSE_METER((short) 1024),
    GENERIC_RUNNING_WALKING_SENSOR((short) 1088),
    RUNNING_WALKING_SENSOR_IN_SHOE((short) 1089),
    RUNNING_WALKING_SENSOR_ON_SHOE((short) 1090),
    RUNNING_WALKING_SENSOR_ON_HIP((short) 1091),
    GENERIC_CYCLING((short) 1152),
    CYCLING_COMPUTER((short) 1153),
    CYCLING_SPEED_SENSOR((short) 1154),
    CYCLING_CADENCE_SENSOR((short) 1155),
    CYCLING_POWER_SENSOR((short) 1156),
    CYCLING_SPEED_AND_CADENCE_SENSOR((short) 1157),
    GENERIC_PULSE_OXIMETER((short) 3136),
    PULSE_OXIMETER_FINGERTIP((short) 3137),
    PULSE_OXIMETER_WRIST_WORN((short) 3138),
    GENERIC_WEIGHT_SCALE((short) 3200),
    GENERIC_OUTDOOR_SPORTS_ACTIVITY((short) 5184),
    LOCATION_DISPLAY_DEVICE((short) 5185),
    LOCATION_AND_NAVIGATION_DISPLAY_DEVICE((short) 5186),
    LOCATION_POD((short) 5187),
    LOCATION_AND_NAVIGATION_POD((short) 5188);

    /**
     * Set once by the constructor. The largest code, 5188, still fits a signed short, so no
     * constant reads back negative.
     */
    private short shortVal;

    Appearance(short shortVal) {
        this.shortVal = shortVal;
    }

    public short getShortVal() {
        return shortVal;
    }

    /**
     * Returns null when no constant has this value.
     */
    public static Appearance get(short value) {
        // Linear scan over values(). The codes are distinct, so at most one constant matches.
        // Example: get((short) 193) returns WATCH_SPORTS_WATCH, while get((short) 194) matches
        // nothing.
        for (Appearance appearance : Appearance.values()) {
            if (appearance.getShortVal() == value) {
                return appearance;
            }
        }
        return null;
    }
}
