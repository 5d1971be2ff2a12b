/*
 * Adds no members of its own to SAServiceInterface.
 */
package com.welralin.sensorialibrary;

public interface CSBatteryServiceInterface extends SAServiceInterface{
}
