/*
 * Delegate callbacks reporting that a device's service set its name or appearance value.
 */
package com.welralin.sensorialibrary;

public interface CSGenericAccessServiceInterface extends SAServiceInterface {
    void didServiceDeviceNameSet(SADevice device, SAService.Service service);
    void didServiceAppearanceSet(SADevice device, SAService.Service service, Appearance value);
}
