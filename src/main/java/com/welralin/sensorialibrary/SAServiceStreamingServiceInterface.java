package com.welralin.sensorialibrary;

/**
 * Interface to notify about state services that support streaming.
 */
public interface SAServiceStreamingServiceInterface extends SAServiceInterface {
    /**
     * Notifies about the received DataPoint object for a Streaming Service.
     *
     * @param device      the {@code SADevice} to which the service belongs.
     * @param serviceType the {@code SAService.Service} type associated with this service.
     * @param data        the {@code DataPoint} instance with data received from this service.
     */
    void didUpdateData(SADevice device, SAService.Service serviceType, SADataPoint data);
}
