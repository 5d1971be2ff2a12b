/*
 * Carries one service lifecycle event: its operation, the device and the service, plus either a
 * handler or an error code. The constructor used decides which of those two optional fields is
 * set, and the other stays null, so readers should check getOperation before relying on getHandler
 * or getError.
 */
package com.welralin.sensorialibrary;

import android.os.Handler;

import java.io.Serializable;

class SABundleObject implements Serializable {

    enum ServiceOperation {
        SERVICE_STARTING,
        SERVICE_STARTED,
        SERVICE_STOPPED,
        SERVICE_ERROR
    }

    private ServiceOperation mServiceOperation;
    private SADevice mDevice;
    private SAService.Service mService;
    private Handler mHandler;
    private SAErrors mError;

    /**
     * Sets no handler and no error; SABundle uses it for SERVICE_STARTING events.
     */
    SABundleObject(ServiceOperation serviceOperation, SADevice device, SAService.Service serviceType) {

        this.mServiceOperation = serviceOperation;
        this.mDevice = device;
        this.mService = serviceType;
    }

    SABundleObject(ServiceOperation serviceOperation, SADevice device, SAService.Service serviceType, Handler serviceHandler) {

        this.mServiceOperation = serviceOperation;
        this.mDevice = device;
        this.mService = serviceType;
        this.mHandler = serviceHandler;
    }

    SABundleObject(ServiceOperation serviceOperation, SADevice device, SAService.Service serviceType, SAErrors error) {

        this.mServiceOperation = serviceOperation;
        this.mDevice = device;
        this.mService = serviceType;
        this.mError = error;
    }

    ServiceOperation getOperation() { return this.mServiceOperation; }

    SADevice getDevice() { return this.mDevice; }

    SAErrors getError() { return this.mError; }

    SAService.Service getService() { return this.mService; }

    /**
     * Null unless the handler constructor was used, as it is for started and stopped events.
     */
    Handler getHandler() { return this.mHandler; }
}
