/*
 * Callbacks for the lifecycle of a service on a device: starting, started, stopped and error.
 * Every callback may throw InterruptedException, which lets implementations block while delivering
 * the event.
 */
package com.welralin.sensorialibrary;

import android.os.Handler;

interface SABundleInterface {

    void onServiceStarted(SADevice device, SAService.Service serviceType, Handler serviceHandler) throws InterruptedException;

    void onServiceStopped(SADevice device, SAService.Service serviceType, Handler serviceHandler) throws InterruptedException;

    void onServiceError(SADevice device, SAService.Service serviceType, SAErrors errorCode) throws InterruptedException;

    void onServiceStarting(SADevice device, SAService.Service serviceType) throws InterruptedException;
}
