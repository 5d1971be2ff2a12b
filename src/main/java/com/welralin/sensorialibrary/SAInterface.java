package com.welralin.sensorialibrary;

/**
 * @ingroup sensorialibrary
 *
 * @brief Combination of the service and device interface since we can have 1 device to map service.
 *
 */
public interface SAInterface extends SADeviceInterface, SAServiceInterface {
}
