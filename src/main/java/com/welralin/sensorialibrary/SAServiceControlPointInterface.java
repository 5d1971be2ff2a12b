/*
 * Callback contract for control-point results, extending SAServiceInterface. Each method receives
 * the SADevice, the Service that produced the result and the value or flag reported back, so one
 * listener can serve several devices and services.
 */
package com.welralin.sensorialibrary;

/**
 * SAServiceControlPointInterface extends {@link SAServiceInterface}
 */

public interface SAServiceControlPointInterface extends SAServiceInterface {
    /**
     * Receives the accelerometer sampling rate as a short, together with the device and service
     * that report it.
     */
    void didServiceAccelerometerSamplingRateSet(SADevice device, SAService.Service serviceAcquired, short accFrequency);

    void didServiceAccelerometerSamplingRangeSet(SADevice device, SAService.Service serviceAcquired, short accRange);

    void didServiceGyroscopeSamplingRateSet(SADevice device, SAService.Service serviceAcquired, short gyroFrequency);

    void didServiceGyroscopeSamplingRangeSet(SADevice device, SAService.Service serviceAcquired, short gyroRange);

    void didServiceMagnetometerSamplingRateSet(SADevice device, SAService.Service serviceAcquired, short magnetFrequency);

    void didServiceMagnetometerSamplingRangeSet(SADevice device, SAService.Service serviceAcquired, short magnetRange);

    /**
     * Receives the magnetometer calibration values as one short array rather than separate
     * arguments.
     */
    void didServiceMagnetometerCalibrationValuesSet(SADevice device, SAService.Service serviceAcquired, short[] magnetCalibValues);

    void didServiceMagnetometerCalibrated(SADevice device, SAService.Service serviceAcquired, boolean magnetCalibrated);

    /**
     * Both timeouts arrive in one call as shorts, inactivity first and shutdown second.
     */
    void didServiceTimeoutSet(SADevice device, SAService.Service serviceAcquired, short inactivityTimeout, short shutdownTimeout);

    void didServiceConfigurationStorageSet(SADevice device, SAService.Service serviceAcquired, ConfigurationStorage configurationStorage);

    void didServiceCalibrationIncrement(SADevice device, SAService.Service serviceAcquired, short calibrationIncrement);

    void didServiceSamplingPeriodSet(SADevice device, SAService.Service serviceAcquired, short samplingPeriod);

    void didServiceChannelProtocolTypeSet(SADevice device, SAService.Service serviceAcquired, short channelProtocolType);

    /**
     * Receives a short value together with a ChannelBitsEnum describing the channel configuration.
     */
    void didServiceChannelPropertySet(SADevice device, SAService.Service serviceAcquired, short CustomProtocolSet, ChannelBitsEnum channelConfiguration);

    void didServiceWriteChannelSettings(SADevice device, SAService.Service serviceAcquired, short CustomProtocolSet);

    void didServiceHapticDriverMotorAcquired(SADevice device, SAService.Service serviceAcquired, boolean hapticDriverMotorAcquired);

    void didServiceHapticDriverMotorInitialized(SADevice device, SAService.Service serviceAcquired, short hapticMotor);

    void didServiceHapticDriverMotorReleased(SADevice device, SAService.Service serviceAcquired, boolean hapticDriverMotorReleased);

    /**
     * Receives four raw bytes in the order intensity, prescalar, period, dutyCycle; no conversion
     * is applied to them.
     */
    void didServiceHapticDriverMotorOn(SADevice device, SAService.Service serviceAcquired, byte intensity, byte prescalar, byte period, byte dutyCycle);

    void didServiceHapticDriverMotorOff(SADevice device, SAService.Service serviceAcquired, boolean hapticDriverMotorOff);

    /**
     * Receives three raw bytes: the enabled sources, the auto-shutdown timeout and the wake-up
     * sensitivity.
     */
    void didServiceAutoWakeUpModeSourcesSet(SADevice device, SAService.Service serviceAcquired, byte sourcesEnabled, byte autoShutdownTimeout, byte autoWakeUpSensitivity);

    /**
     * Reports as a boolean whether the LED was paused.
     */
    void didPauseLED(SADevice device, SAService.Service serviceAcquired, boolean pausedLED);
}
