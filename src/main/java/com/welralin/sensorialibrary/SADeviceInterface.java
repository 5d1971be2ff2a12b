package com.welralin.sensorialibrary;

import java.util.Map;

/**
 * interface for notifications related with a device
 */

public interface SADeviceInterface{
    /**
     * initialization was done and device is ready to be scanned/connected
     */
    void didInitialized(SACore locationAndState);
    /**
     * device was discovered
     * @param device device discovered
     */
    void didDeviceDiscovered(SACore locationAndState, SADevice device);

    /**
     * callback to a discovered device updated by an existing record
     * @param device           device updated
     * @param hasScanCompleted true when the scan has completed
     */
    void didDeviceDiscoveredUpdated(SACore locationAndState, SADevice device, boolean hasScanCompleted);

    /**
     * notify that SAC was unInitialized
     */
    void didUninitialized(SACore locationAndState);

    /**
     * notify the scanning process started
     */
    void didDeviceScanning(SACore locationAndState);
    /**
     * completed scan for available devices
     */
    void didDeviceScanCompleted(SACore locationAndState);

    /**
     * device was selected and being connected
     */
    void didConnecting(SACore locationAndState, SADevice device);


    /**
     * notify that the device services were discovered
     */
    void didServicesDiscovered(SACore locationAndState, SADevice welralinDevice);

    /**
     * successfully connected device
     */
    void didConnect(SACore locationAndState, SADevice device);

    /**
     * devices disconnected. Data Exchange not possible
     */
    void didDisconnect(SACore locationAndState, SADevice device);

    /**
     * abruptly disconnection. Data Exchange not possible
     */
    void didSignalLost(SACore locationAndState, SADevice device);

    /**
     * error callback
     */
    void didDeviceError(SACore locationAndState, SADevice device, SAErrors errorCode);

    /**
     * notify service status change
     */
    void didServiceStatusChange(SACore locationAndState, SADevice device, Map<SAService.Service, Boolean> services);

    /**
     * remote device rssi was updated
     * @param device device updated
     */
    void didRemoteRssiRead(final SACore locationAndState, final SADevice device, final int rssi);
}
