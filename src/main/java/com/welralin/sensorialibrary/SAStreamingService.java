package com.welralin.sensorialibrary;

import android.content.Context;
import android.util.Log;

import java.io.Serializable;
import java.util.concurrent.BlockingQueue;

/**
 * Extends SAService to create Streaming Services. Services using this type also have to use a delegate implementing SAServiceStreamingServiceInterface.
 */
public abstract class SAStreamingService extends SAService implements Serializable {

    /**
     * Constructor with no parameters to initialize the StreamingService class.
     */
    protected SAStreamingService() {
        super();
    }

    /**
     * Called to create a streaming service.
     *
     * @param device the MAC address of the device.
     */
    protected SAStreamingService(String device) {
        super(device);
    }

    /**
     * Called to create a service from a BundleObject.
     *
     * @param device       the MAC address of the device.
     * @param bundleObject an object containing device and cloud settings for this service.
     */
    protected SAStreamingService(String device, BlockingQueue<SABundleObject> bundleObject) {
        super(device, bundleObject);
    }

    /**
     * This method is used to notify the service is ready.
     * <p>
     * This method initializes the {@code DataLogger} for raw data services.
     */
    @Override
    protected void serviceReady() {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "instantiating data logger for streaming service");
        // A null device name throws here before any logger is created.
        String cloudName = mDevice.deviceName;
        // Every character except ASCII letters, digits and hyphens is stripped. For example, "Sock
        // #2 (L)" becomes "Sock2L".
        cloudName = cloudName.replaceAll("[^A-Za-z0-9\\-]", "");
        // The logger is created before super.serviceReady() so that it already exists when ready
        // is signalled.
        mDataLogger = new SARawDataLogger(mDevice, cloudName);
        super.serviceReady();
    }

    /**
     * Starts the streaming service.
     *
     * @param delegate The instance to capture events sent during the session. You should
     *                 implement SAServiceInterface class for proper delegate conformance.
     * @throws InterruptedException Thrown when thread interupted.
     */
    @Override
    public void start(final SAServiceInterface delegate, Context context) throws InterruptedException {
        // The base start runs first, so a delegate that lacks the streaming interface still
        // receives the base service callbacks.
        super.start(delegate, context);
        // A delegate that is not a streaming delegate is not rejected; it is only logged and
        // reported through didServiceError.
        if (!(SAServiceStreamingServiceInterface.class).isAssignableFrom(delegate.getClass())) {
            WelralinSdk.SdkLog(Log.ERROR, Tag, String.format("Delegate %s should also implement SAServiceStreamingServiceInterface, callbacks will not be called", delegate.toString()));
            // The error callback is posted to the UI thread rather than called on the calling
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    delegate.didServiceError(mDevice, getType(), mServiceName, "start", SAErrors.ERROR_NULL_OR_NOT_IMPLEMENTED_SERVICE_INTERFACE, "delegate must also implement SAServiceStreamingServiceInterface for full functionality");
                }
            });
        }
    }

    /**
     * Resumes the streaming service.
     *
     * @throws InterruptedException Thrown when thread interrupted
     */
    @Override
    public void resume() throws InterruptedException {
        super.resume();
    }

    /**
     * Pauses the streaming service.
     */
    @Override
    public void pause() {
        super.pause();
    }


    /**
     * Stops the streaming service.
     */
    @Override
    public void stop() {
        super.stop();
    }

    /** {@inheritDoc} */
    @Override
    public void dispose() {
    }
}
