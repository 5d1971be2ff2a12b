/*
 * Turns service lifecycle callbacks into SABundleObject events and hands them on through a
 * BlockingQueue that the constructor receives and shares with whatever reads it. Each callback
 * builds exactly one event and puts it on that queue.
 */
package com.welralin.sensorialibrary;

import android.os.Handler;

import java.util.concurrent.BlockingQueue;

class SABundle implements SABundleInterface {

    BlockingQueue<SABundleObject> mSABundleQueue;

    SABundle(BlockingQueue<SABundleObject> saBundleQueue) {
        mSABundleQueue = saBundleQueue;
    }

    /**
     * The put waits for room if the queue is bounded and full. An interrupt during that wait
     * surfaces to the caller as InterruptedException, and the event is not queued.
     */
    public void onServiceStarted(SADevice device, SAService.Service serviceType, Handler serviceHandler) throws InterruptedException {
        SABundleObject saBundleObject = new SABundleObject(SABundleObject.ServiceOperation.SERVICE_STARTED, device, serviceType, serviceHandler);
        mSABundleQueue.put(saBundleObject);
    }

    /**
     * Stopped events carry the handler, just like started ones, and their error field stays null.
     */
    public void onServiceStopped(SADevice device, SAService.Service serviceType, Handler serviceHandler) throws InterruptedException {
        SABundleObject saBundleObject = new SABundleObject(SABundleObject.ServiceOperation.SERVICE_STOPPED, device, serviceType, serviceHandler);
        mSABundleQueue.put(saBundleObject);
    }

    /**
     * Error events carry the error code instead of a handler.
     */
    public void onServiceError(SADevice device, SAService.Service serviceType, SAErrors errorCode) throws InterruptedException {
        SABundleObject saBundleObject = new SABundleObject(SABundleObject.ServiceOperation.SERVICE_ERROR, device, serviceType, errorCode);
        mSABundleQueue.put(saBundleObject);
    }

    /**
     * Starting events carry neither a handler nor an error code, so both getters return null on
     * the reading side.
     */
    public void onServiceStarting(SADevice device, SAService.Service serviceType) throws InterruptedException {
        SABundleObject saBundleObject = new SABundleObject(SABundleObject.ServiceOperation.SERVICE_STARTING, device, serviceType);
        mSABundleQueue.put(saBundleObject);
    }
}
