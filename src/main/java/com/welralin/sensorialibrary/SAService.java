/*
 * Manages one device's BLE connection for a single service type and hands its results to a
 * delegate and, optionally, to a bundle queue. The constructor requires an initialized SDK and
 * stores the MAC. start() resolves the adapter and device, marks the service disconnected and sets
 * up the writer; resume() opens or reopens the GATT connection; pause() removes the writer and
 * disconnects; stop() closes the GATT, but only after a pause. Commands register in subscribers
 * through requestCharacteristic, which sends one read or write and blocks on the caller's reply
 * supplier. Delegate callbacks are posted through the subclass's runOnUiThread.
 */
package com.welralin.sensorialibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

/**
 * Services base class
 * Class {@code SAService} implements mandatory, but common to all services, methods and some common needed implementations.
 */
public abstract class SAService implements Serializable {
    /**
     * Codes held by mServiceStatus: start moves UNINITIALIZED to DISCONNECTED, pause sets PAUSED,
     * resume acts only on DISCONNECTED or PAUSED, and stop acts only on PAUSED.
     */
    protected final int SERVICE_STATUS_UNINITIALIZED = 0;
    protected final int SERVICE_STATUS_DISCONNECTED = 1;
    protected final int SERVICE_STATUS_CONNECTED = 2;
    protected final int SERVICE_STATUS_PAUSED = 3;
    protected Handler mHandler;

    /**
     * Uses the runtime subclass name, so each concrete service logs under its own name; start
     * later extends Tag with the device name.
     */
    protected final String TAG = getClass().getSimpleName();

    public enum Service {
        GENERIC_ACCESS_SERVICE,
        GENERIC_ATTRIBUTE_SERVICE,
        DEVICE_INFORMATION_SERVICE,
        BATTERY_SERVICE,
        HEALTH_THERMOMETER_SERVICE,
        WELRALIN_STREAMING_SERVICE,
        WELRALIN_CONTROL_POINT_SERVICE,
        BALANCE_STREAMING_SERVICE,
        WELRALIN_CUSTOM_CONFIGURATION_SERVICE,
        WELRALIN_SMOKE_TEST_SERVICE
    }

    /**
     * Static, so one map is shared by every service instance and device; the synchronized wrapper
     * guards single calls, and the static block gives every Service constant an initial false.
     */
    static Map<Service, Boolean> ServiceStatus = Collections.synchronizedMap(new EnumMap<Service, Boolean>(Service.class));

    static {
        ServiceStatus.put(Service.GENERIC_ACCESS_SERVICE, false);
        ServiceStatus.put(Service.GENERIC_ATTRIBUTE_SERVICE, false);
        ServiceStatus.put(Service.DEVICE_INFORMATION_SERVICE, false);
        ServiceStatus.put(Service.BATTERY_SERVICE, false);
        ServiceStatus.put(Service.HEALTH_THERMOMETER_SERVICE, false);
        ServiceStatus.put(Service.WELRALIN_STREAMING_SERVICE
                , false);
        ServiceStatus.put(Service.WELRALIN_CONTROL_POINT_SERVICE, false);
        ServiceStatus.put(Service.WELRALIN_CUSTOM_CONFIGURATION_SERVICE, false);
        ServiceStatus.put(Service.BALANCE_STREAMING_SERVICE, false);
        ServiceStatus.put(Service.WELRALIN_SMOKE_TEST_SERVICE, false);
    }

    /**
     * The type passed with every delegate and bundle callback, so receivers can tell which service
     * reported.
     */
    abstract Service getType();

    /**
     * It allows to abstract the service implementation so that it can be injected the gatt callbacks required by different services
     * '{@link BluetoothGattCallback }'
     * Abstract
     */
    abstract BluetoothGattCallback getGattCallBack();

    public String mServiceName;

    @Override
    public String toString() {
        // Both fields are left to subclasses, so this prints "null (null)" until they are set.
        return mServiceName + " (" + uuidService + ")";
    }

    UUID uuidService;

    /**
     * Becomes true only in serviceReady(); nothing here sets it back to false.
     */
    public boolean IsServiceReady() {
        return mServiceReady;
    }

    /**
     * AutoReconnect
     * Despite that each service may have its own and particular auto reconnecting capabilities, this provides a common auto reconnect flag
     */
    protected boolean mAutoReconnect = true;

    public boolean IsAutoReconnect() {
        return mAutoReconnect;
    }

    public void SetAutoReconnect(boolean autoReconnect) {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "autoReconnect set to " + autoReconnect);
        mAutoReconnect = autoReconnect;
    }

    /**
     * Null until resume connects and again after stop closes it; requestCharacteristic calls it
     * directly, so it must be connected first.
     */
    BluetoothGatt mConnectedGatt;
    BluetoothAdapter mBluetoothAdapter;

    /**
     * Indication about service initialization.
     * <p>
     * It will indicate if one service is initialized or not.
     */
    protected boolean mServiceReady = false;

    SABundleInterface mIBundle;
    SAServiceInterface mIServiceDelegate;
    /**
     * Starts as SERVICE_STATUS_UNINITIALIZED, which makes resume report ERROR_GATT_NOT_INITIALIZED
     * until start has run.
     */
    Status mServiceStatus = new Status();

    /**
     * Only the two-argument constructor sets this; start creates an SABundle only when it is
     * non-null and bundle is true.
     */
    private BlockingQueue<SABundleObject> mSABundleQueue;
    protected String Tag;
    CountDownLatch mCountDownLatch;

    protected class Status implements Serializable {
        private int _status = SERVICE_STATUS_UNINITIALIZED;

        private Status() {
        }

        void set(int _status) {
            this._status = _status;
        }

        boolean compare(int status) {
            return _status == status;
        }

        public int get() {
            return _status;
        }
    }

    /**
     * Skips the SDK check and leaves Tag, mDeviceMac and mDevice unset.
     */
    protected SAService() {
        super();
    }

    protected Context mContext;

    /**
     * SAService
     * It is protected because it would not allow other than the WelralinSdk control to instantiate a service
     * @param deviceMac It will be the device to which services are created
     */
    protected SAService(String deviceMac) {
        // Fails fast, before any field is stored, so no service exists without an initialized SDK.
        if (!WelralinSdk.isInitialized()) {
            WelralinSdk.SdkLog(Log.ERROR, Tag, "SDK NOT initialized - call WelralinSdk.initialize() first");
            throw new IllegalStateException("SDK NOT initialized - call WelralinSdk.initialize() first");
        }
        this.mDeviceMac = deviceMac;
        this.mDevice = null;
        this.Tag = TAG;
        bundle = false;
    }

    /**
     * SAService
     * It is protected because it would not allow other than the WelralinSdk control to instantiate a service
     *
     * @param deviceMac It will be the device to which services are created
     * @param saBundle  SABundleObject's queue
     */
    protected SAService(String deviceMac, BlockingQueue<SABundleObject> saBundle) {
        if (!WelralinSdk.isInitialized()) {
            WelralinSdk.SdkLog(Log.ERROR, Tag, "SDK NOT initialized - call WelralinSdk.initialize() first");
            throw new IllegalStateException("SDK NOT initialized - call WelralinSdk.initialize() first");
        }
        this.mDeviceMac = deviceMac;
        this.mDevice = null;
        this.Tag = TAG;

        mSABundleQueue = saBundle;
        // Marks this instance as reporting to the queue; start turns it into mIBundle.
        bundle = true;
    }

    private boolean bundle;

    abstract protected void runOnUiThread(Runnable target);

    /**
     * The flag is set on the calling thread, and the delegate is read inside the posted runnable,
     * so the delegate present when it runs is the one notified.
     */
    protected void serviceReady() {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "Service is Ready");
        mServiceReady = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceReady(mDevice, getType());
            }
        });
    }

    /**
     * Cleared by the start thread just before it reports readiness.
     */
    boolean firstInitialization = true;

    /**
     * The thread is only built here; when run, it waits 256 ms on Android M or later and on
     * KitKat, 64 ms otherwise, and then calls serviceReady.
     */
    protected void start(final SAServiceInterface delegate, final Context context) throws InterruptedException {
        mIServiceDelegate = delegate;
        mContext = context;
        mThreadStart = new Thread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        Thread.sleep(256L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    try {
                        Thread.sleep(256L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        Thread.sleep(64L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                firstInitialization = false;
                serviceReady();
            }
        });
        // The adapter and device are looked up only once; later calls only set up the writer and,
        // when no GATT is open, reset the state to disconnected.
        if (mBluetoothAdapter == null) {
            // getRemoteDevice throws IllegalArgumentException for a malformed MAC, which the catch
            // below turns into ERROR_INVALID_MAC_ADDRESS.
            BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            try {
                mDevice = new SADevice(mBluetoothAdapter.getRemoteDevice(mDeviceMac), 0);
                // From here on log lines read like "ServiceName/deviceName".
                Tag = String.format("%s/%s", TAG, mDevice.deviceName);
                if (mSABundleQueue != null && bundle) {
                    mIBundle = new SABundle(mSABundleQueue);
                    try {
                        mIBundle.onServiceStarting(mDevice, getType());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (mDevice == null) {
                    if (mIBundle != null) {
                        mIBundle.onServiceError(mDevice, getType(), SAErrors.ERROR_DEVICE_NOT_STARTED);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mIServiceDelegate != null) {
                                mIServiceDelegate.didServiceError(mDevice,
                                        getType(),
                                        mServiceName,
                                        "start",
                                        SAErrors.ERROR_DEVICE_NOT_STARTED,
                                        null);
                            }
                            stop();
                        }
                    });
                } else {
                    // The writer is set up as a daemon here, while resume passes false.
                    mServiceStatus.set(SERVICE_STATUS_DISCONNECTED);

                    setOptionalWriter(true);
                }
            } catch (IllegalArgumentException e) {
                if (mIBundle != null) {
                    mIBundle.onServiceError(mDevice, getType(), SAErrors.ERROR_INVALID_MAC_ADDRESS);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mIServiceDelegate != null) {
                            mIServiceDelegate.didServiceError(mDevice,
                                    getType(),
                                    mServiceName,
                                    "start",
                                    SAErrors.ERROR_INVALID_MAC_ADDRESS,
                                    null);
                        }
                        stop();
                    }
                });
            }
        } else {
            if (mConnectedGatt == null)
                mServiceStatus.set(SERVICE_STATUS_DISCONNECTED);
            setOptionalWriter(true);
        }
    }

    Thread mThreadStart;

    /**
     * Reuses the delegate and context from an earlier start(delegate, context); before that call
     * it throws instead of starting.
     */
    void start() throws SAException.NullSAServiceInterfaceException, SAException.NullContextException, InterruptedException {
        if (mIServiceDelegate == null) {
            throw new SAException.NullSAServiceInterfaceException(this);
        }
        if (mContext == null) {
            throw new SAException.NullContextException(this);
        }
        start(mIServiceDelegate, mContext);
    }

    abstract protected void setOptionalWriter(boolean isDaemon);

    abstract protected void deleteOptionalWriter();

    /**
     * An uninitialized service only reports an error; a paused one reconnects its existing GATT, a
     * disconnected one, or a paused one without a GATT, opens a new connection.
     */
    protected void resume() throws InterruptedException {
        if (mServiceStatus.compare(SERVICE_STATUS_UNINITIALIZED)) {
            if (mIServiceDelegate != null) {
                mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "resume", SAErrors.ERROR_GATT_NOT_INITIALIZED, null);
            }
            return;
        }
        // Runs before the connection attempt, so the writer is set up even when connectGatt
        // throws.
        setOptionalWriter(false);

        if (mServiceStatus.compare(SERVICE_STATUS_PAUSED) && mConnectedGatt != null) {
            mConnectedGatt.connect();
        } else if (mServiceStatus.compare(SERVICE_STATUS_DISCONNECTED) || mServiceStatus.compare(SERVICE_STATUS_PAUSED)) {

            try {
                // autoConnect is false, which asks for a direct connection; on M and later the LE
                // transport is chosen explicitly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    mConnectedGatt = mDevice.device.connectGatt(mContext, false, getGattCallBack());
                } else {
                    mConnectedGatt = mDevice.device.connectGatt(mContext, false, getGattCallBack(), BluetoothDevice.TRANSPORT_LE);
                }
            } catch (IllegalArgumentException e) {
                if (mIBundle != null) {
                    mIBundle.onServiceError(mDevice, getType(), SAErrors.ERROR_INVALID_OR_NULL_CALLBACK);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mIServiceDelegate != null) {
                            mIServiceDelegate.didServiceError(mDevice,
                                    getType(),
                                    mServiceName,
                                    "resume",
                                    SAErrors.ERROR_INVALID_OR_NULL_CALLBACK,
                                    null);
                        }
                    }
                });
            }

        } else {
            // A CONNECTED service is left as it is.
            return;
        }
    }

    /**
     * Does nothing here; subclasses may override it.
     */
    protected void dispose() {
    }

    /**
     * The writer is removed even when the service is already paused; the disconnect and the wait
     * happen only on the first pause.
     */
    protected void pause() {
        deleteOptionalWriter();

        if (mServiceStatus.get() != SERVICE_STATUS_PAUSED) {
            if (mIBundle != null && mServiceStatus.compare(SERVICE_STATUS_CONNECTED)) {
                // A latch exists only with a bundle and a connected GATT, the one that reports its
                // disconnect, and this thread then blocks until something else counts it down
                // after the disconnect.
                mCountDownLatch = new CountDownLatch(1);
            }
            // Set before disconnect, so a later stop sees PAUSED even if the disconnect has not
            // finished yet.
            mServiceStatus.set(SERVICE_STATUS_PAUSED);
            if (mConnectedGatt != null) {
                mConnectedGatt.disconnect();
            }
            try {
                if (mCountDownLatch != null) {
                    mCountDownLatch.await();
                }
            } catch (InterruptedException e) {
                // After an interrupt, pause returns without waiting further and the thread's
                // interrupt flag stays cleared.
                e.printStackTrace();
            }
        }
    }

    /**
     * Closing requires a prior pause; calling stop on a connected or disconnected service only
     * reports ERROR_GATT_NOT_PAUSED and leaves any GATT open.
     */
    protected void stop() {
        if (mServiceStatus.compare(SERVICE_STATUS_PAUSED)) {
            if (mConnectedGatt != null) {
                mConnectedGatt.close();
                // Cleared so a later resume opens a fresh connection instead of calling connect on
                // a closed GATT.
                mConnectedGatt = null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mIServiceDelegate != null) {
                            mIServiceDelegate.didServiceDisconnect(mDevice, getType());
                        }
                    }
                });
            }
        } else {
            if (mIServiceDelegate != null) {
                mIServiceDelegate.didServiceError(mDevice,
                        getType(),
                        mServiceName,
                        "stop",
                        SAErrors.ERROR_GATT_NOT_PAUSED,
                        null);
            }
        }
    }

    /**
     * A writer body that can be told to end through terminate().
     */
    abstract class MyRunnable implements Runnable {
        abstract void terminate();
    }

    Thread mThreadWriter;
    MyRunnable mWriter;

    /**
     * Volatile, so a change made on one thread is visible to the others without locking.
     */
    volatile boolean isWriterStarted = false;

    /**
     * Each byte becomes two uppercase hex digits, negatives included: {0x1F, (byte) 0xF0} gives
     * "1FF0".
     */
    static String ToHexString(byte[] in) {

        StringBuilder sb = new StringBuilder();
        for (byte aIn : in) {
            sb.append(String.format("%02X", aIn));
        }
        return sb.toString();
    }

    /**
     * Pads to at least two digits but does not truncate: 0x05 gives "05", 0x1234 gives "1234", and
     * -1 gives "FFFF".
     */
    static String ToHexString(short in) {
        return String.format("%02X", in);
    }

    /**
     * Synchronized list; the explicit blocks lock the list object itself, the same lock any
     * iteration over it must hold.
     */
    final List<SACommand> subscribers = Collections.synchronizedList(new ArrayList<SACommand>());

    /**
     * Registers a subscriber for notifications
     *
     * @param subscriber The command to be notified
     */
    protected void addListener(SACommand subscriber) {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "addListener");
        synchronized (subscribers) {
            subscribers.add(subscriber);
        }
    }

    /**
     * Removes a subscribed object
     *
     * @param subscriber The command to be removed
     */
    protected void removeListener(SACommand subscriber) {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "removeListener");
        synchronized (subscribers) {
            subscribers.remove(subscriber);
        }
    }

    /**
     * Reads, or writes with the command's value, the command's characteristic and blocks for
     * the reply; null (with didServiceError) when the characteristic is missing, the request is
     * refused or the reply fails.
     */
    <T> T requestCharacteristic(SACommand command, BluetoothGattCharacteristic characteristic, boolean write, final String method, Supplier<T> reply) {
        // The error starts as ERROR_CHARACTERISTIC_NOT_IMPLEMENTED, and that is also the error
        // reported when the GATT refuses the request, since getLastError is read only after a
        // request is accepted.
        WelralinSdk.SdkLog(Log.DEBUG, Tag, method);
        T response = null;
        SAErrors error = SAErrors.ERROR_CHARACTERISTIC_NOT_IMPLEMENTED;
        if (characteristic != null) {
            // Subscribed before the request, so the reply cannot miss it.
            addListener(command);
            // The value is copied into the characteristic before writeCharacteristic, which sends
            // whatever the characteristic holds.
            if (write)
                command.setValue(characteristic);
            if (write ? mConnectedGatt.writeCharacteristic(characteristic) : mConnectedGatt.readCharacteristic(characteristic)) {
                response = reply.get();
                error = command.getLastError();
            }
            // Removed on every path once the characteristic is non-null, so a refused request
            // leaves no stale subscriber.
            removeListener(command);
        }
        // Only a null reply counts as failure: a non-null reply is returned even when getLastError
        // holds an error, and a null reply after an accepted request reports that last error.
        if (response == null) {
            final SAErrors lastError = error;
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, method, lastError, null);
            });
        }
        return response;
    }

    /**
     * Passed to getRemoteDevice in start.
     */
    protected String mDeviceMac;
    protected SADevice mDevice;
    protected SARawDataLogger mDataLogger = null;
}
