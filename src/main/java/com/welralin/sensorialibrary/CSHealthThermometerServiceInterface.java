/*
 * Callback contract through which an implementer receives each updated temperature reading as a
 * float.
 */
package com.welralin.sensorialibrary;

public interface CSHealthThermometerServiceInterface extends SAServiceInterface {
    public void didUpdateTemperature(float temperature);
}
