package com.welralin.sensorialibrary;

/**
 * Service interface definition class to receive notifications for the services.
 * Determine service state, error, received data, etc.
 */
public interface SAServiceInterface {

    /**
     * Handles all service errors.
     *
     * @param device      the {@code SADevice} to which the service belongs.
     * @param serviceType the {@code Service.Service} type associated with this service.
     * @param serviceName the service's descriptive name.
     * @param method      the service method throwing this error.
     * @param error       the {@code Errors} instance type.
     * @param description a description of the error.
     */
    void didServiceError(SADevice device, SAService.Service serviceType, String serviceName, String method, SAErrors error, String description);

    /**
     * Idea: a service is connected when subscribed to the notifications.
     *
     * @param device      the {@code SADevice} to which the service belongs.
     * @param serviceType the {@code Service.Service} type associated with this service.
     */
    void didServiceConnect(SADevice device, SAService.Service serviceType);

    /**
     * Notifies disconnection of service. Emitted when an error occurs in the service.
     *
     * @param device      the {@code SADevice} to which the service belongs.
     * @param serviceType the {@code Service.Service} type associated with this service.
     */
    void didServiceDisconnect(SADevice device, SAService.Service serviceType);

    /**
     * Notifies that the service has been paused.
     *
     * @param device      the {@code SADevice} to which the service belongs.
     * @param serviceType the {@code Service.Service} type associated with this service.
     */
    void didServicePause(SADevice device, SAService.Service serviceType);

    /**
     * Notifies resume of service.
     *
     * @param device      the {@code SADevice} to which the service belongs.
     * @param serviceType the {@code Service.Service} type associated with this service.
     */
    void didServiceResume(SADevice device, SAService.Service serviceType);

    /**
     * Emitted when service started successfully and it is ready to emit data.
     *
     * @param device      the {@code SADevice} to which the service belongs.
     * @param serviceType the {@code Service.Service} type associated with this service.
     */
    void didServiceReady(SADevice device, SAService.Service serviceType);

    /**
     * Notifies that the Welralin Service has been reset.
     *
     * @param device      the {@code SADevice} to which the service belongs.
     * @param serviceType the {@code Service.Service} type associated with this service.
     */
    void didServiceReset(SADevice device, SAService.Service serviceType);
}
