/*
 * Manages the Bluetooth LE lifecycle of one device: waiting for location permission, filtered
 * scanning, a single GATT connection, building service wrappers from the discovered GATT services,
 * and relaying service events to a delegate. The state lives in mConnectionState, with a one-step
 * history in mOldConnectionState; pushState moves it forward and popState restores it when
 * Bluetooth comes back on. Callers construct the object, wait for didInitialized (state
 * DISCONNECTED), and then call startScan or connect. connect leads to CONNECTING, and CONNECTED is
 * set only after onServicesDiscovered finds a known service. Scan and GATT callbacks post most
 * delegate calls to a main-looper Handler, while service wrappers put SABundleObject items on
 * mSABundleQueue, which a worker thread drains into the onService methods.
 */
package com.welralin.sensorialibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * Core BLE manager for one Welralin device. It owns scanning, a single GATT connection, the list
 * of discovered services, and a worker thread that relays service events from mSABundleQueue back
 * to this object. Callbacks to the delegate are mostly posted to the main looper.
 */
public class SACore implements SABundleInterface, Serializable {
    private static final String TAG = SACore.class.getSimpleName();
    private String Tag;
    /**
     * Holds this instance so anonymous Runnables and callbacks can pass the core to the delegate;
     * it is set in the constructor.
     */
    private SACore core = null;
    /**
     * Connection states used by mConnectionState; the guards in startScan, connect, dispose and
     * the Bluetooth receiver compare against these exact values.
     */
    private static final int STATE_NOT_INITIALIZED = 0;
    private static final int STATE_INITIALIZED = 1;
    private static final int STATE_DISCONNECTED = 2;
    private static final int STATE_SCANNING = 3;
    private static final int STATE_CONNECTING = 4;
    private static final int STATE_CONNECTED = 5;
    private static final int STATE_ABORTED = 6;

    /**
     * pushState copies the current value into mOldConnectionState before overwriting it, so only
     * one step of history is kept. For example, CONNECTED followed by a Bluetooth-off push leaves
     * old=CONNECTED, and popState restores it.
     */
    private int mConnectionState = STATE_NOT_INITIALIZED;
    private int mOldConnectionState = STATE_NOT_INITIALIZED;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScannerCompat mLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> filters;
    private BluetoothGatt mConnectedGatt;
    private SADevice mDevice;
    private boolean mAutoReconnect = false;
    private boolean mConnectionConfirmed = false;
    private SADeviceInterface mIDevice;
    private Context context;
    private long waitConnection;
    /**
     * Always queues the runnable on the main looper, even when called from the main thread, so it
     * runs after the current message finishes rather than inline.
     */
    private void runOnUiThread(Runnable runnable){
            mHandler.post(runnable);
    }
    private void runOnUiThread(Runnable runnable, long delay){
        mHandler.postDelayed(runnable, delay);
    }

    /**
     * Posts to a handler supplied by the caller instead of the main-thread handler mHandler.
     */
    private void runOnServiceHandler(Handler sHandler, Runnable runnable){
        sHandler.post(runnable);
    }

    /**
     * Copy-on-write lists let the delegate iterate on the main thread while scan and GATT
     * callbacks add entries on other threads; each iteration sees a snapshot.
     */
    private CopyOnWriteArrayList<SADevice> deviceDiscoveredList = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<SAService> serviceDiscoveredList = new CopyOnWriteArrayList<>();

    //UUID Services


    private final UUID UUID_GENERIC_ACCESS_SERVICE              = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    private final UUID UUID_GENERIC_ATTRIBUTE_SERVICE           = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");
    private final UUID UUID_DEVICE_INFORMATION_SERVICE          = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private final UUID UUID_BATTERY_SERVICE                     = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private final UUID UUID_HEALTH_THERMOMETER_SERVICE          = UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");
    private final UUID UUID_WELRALIN_CORE_STREAMING_SERVICE     = UUID.fromString("1cac0001-656e-696c-4b5f-6e6572726157");
    private final UUID UUID_WELRALIN_CORE_CONTROL_POINT_SERVICE = UUID.fromString("1cac0001-656e-696c-4b5f-5f6e6167654e");
    private final UUID UUID_BALANCE_STREAMING_SERVICE           = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private final UUID UUID_NORDIC_DFU_SERVICE                  = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");

    /**
     * Worked example: services [generic access, battery, DFU] on a first discovery give wrappers
     * for the first two, and DFU then sets 5. If battery already has a wrapper, it falls through
     * and sets 3 first, and DFU still raises it to 5, because the guard never lowers 5.
     */
    private int mSDVersion = 0;     //Unknown until services are discovered

    /**
     * Full 128-bit service UUIDs used to build the two scan filters in start(); only
     * advertisements carrying one of them are reported.
     */
    private String WelralinServiceUuidString = "1cac0001-656e-696c-4b5f-6e6572726157";
    private String BalanceServiceUuidString = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    /**
     * An all-ones mask makes the scan filter compare every bit of the service UUID, so only exact
     * matches pass.
     */
    private String UUID_MASK = "FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF";
    private String UUID_MASK_NULL = "00000000-0000-0000-0000-000000000000";




    /**
     * Filled by the service wrappers and drained by mBundleWorker. The LinkedBlockingDeque is
     * unbounded, so producers never block on put.
     */
    private BlockingQueue<SABundleObject> mSABundleQueue;
    private Thread mBundleWorker;
    /**
     * handlers maps each started service to the Handler it reported; it is added in
     * onServiceStarted and removed in onServiceStopped. serviceUUID maps each service type to its
     * UUID and is filled in the constructor.
     */
    private EnumMap<SAService.Service, Handler> handlers = new EnumMap<>(SAService.Service.class);
    private EnumMap<SAService.Service, UUID> serviceUUID = new EnumMap<>(SAService.Service.class);

    /**
     * The delegate must also be a Context; otherwise the cast throws ClassCastException before
     * anything is set up.
     */
    public SACore(SADeviceInterface delegate) {
        this(delegate, (Context) delegate);
    }

    /**
     * Setup order matters: the SDK check can throw before any receiver or thread exists, and the
     * receiver and bundle worker are started before the adapter checks report errors synchronously
     * to the delegate on the calling thread.
     */
    public SACore(SADeviceInterface delegate, Context ctx) {
        serviceUUID.put(SAService.Service.GENERIC_ACCESS_SERVICE, UUID_GENERIC_ACCESS_SERVICE);
        serviceUUID.put(SAService.Service.GENERIC_ATTRIBUTE_SERVICE, UUID_GENERIC_ATTRIBUTE_SERVICE);
        serviceUUID.put(SAService.Service.DEVICE_INFORMATION_SERVICE, UUID_DEVICE_INFORMATION_SERVICE);
        serviceUUID.put(SAService.Service.BATTERY_SERVICE, UUID_BATTERY_SERVICE);
        serviceUUID.put(SAService.Service.HEALTH_THERMOMETER_SERVICE, UUID_HEALTH_THERMOMETER_SERVICE);
        serviceUUID.put(SAService.Service.WELRALIN_STREAMING_SERVICE, UUID_WELRALIN_CORE_STREAMING_SERVICE);
        serviceUUID.put(SAService.Service.WELRALIN_CONTROL_POINT_SERVICE, UUID_WELRALIN_CORE_CONTROL_POINT_SERVICE);
        serviceUUID.put(SAService.Service.BALANCE_STREAMING_SERVICE, UUID_BALANCE_STREAMING_SERVICE);
        // Throws IllegalStateException when the SDK is not initialized, so no object is
        // constructed in that case.
        if (!WelralinSdk.isInitialized()) {
            WelralinSdk.SdkLog(Log.ERROR, Tag, "SDK NOT initialized - call WelralinSdk.initialize() first");
            throw new IllegalStateException("SDK NOT initialized - call WelralinSdk.initialize() first");
        }
        mIDevice = delegate;
        // The main-looper handler has to exist before any callback posts through runOnUiThread.
        mHandler = new Handler(Looper.getMainLooper());
        mDevice = null;
        Tag = TAG;
        context = ctx;
        core = this;
        //register BroadcastReceiver to receive bluetooth state
        IntentFilter filter1 = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Only ACTION_STATE_CHANGED is registered, so the receiver sees only adapter on/off
        // transitions; dispose must unregister it.
        context.registerReceiver(mBroadCastReceiver, filter1);

        // Thread from blocking queue
        mSABundleQueue = new LinkedBlockingDeque<>();
        // Worker that drains the bundle queue one item at a time, so service events reach this
        // core in the order they were queued. It runs until dispose interrupts it.
        mBundleWorker = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop exits only through InterruptedException, which take() throws after
                // dispose calls interrupt.
                while (true) {
                    try {
                        // Blocks until a bundle arrives; bundles are handled one at a time in
                        // queue order on this thread, not on the main thread.
                        SABundleObject currentBundle = mSABundleQueue.take();

                        // Each operation maps to one onService method of this class; an operation
                        // not listed here is taken off the queue and dropped.
                        switch (currentBundle.getOperation()) {
                            case SERVICE_STARTED:
                                onServiceStarted(currentBundle.getDevice(),
                                        currentBundle.getService(),currentBundle.getHandler());

                                break;
                            case SERVICE_STOPPED:
                                onServiceStopped(currentBundle.getDevice(),
                                        currentBundle.getService(),currentBundle.getHandler());
                                break;
                            case SERVICE_ERROR:
                                onServiceError(currentBundle.getDevice(),
                                        currentBundle.getService(), currentBundle.getError());
                                break;
                            case SERVICE_STARTING:
                                onServiceStarting(currentBundle.getDevice(),
                                        currentBundle.getService());
                                break;
                        }
                    } catch (InterruptedException e) {
                        // After the interrupt the worker ends, and later bundles put on the queue
                        // are never relayed.
                        e.printStackTrace();
                        WelralinSdk.SdkLog(Log.DEBUG, Tag, "FINISH THREAD!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                        break;
                    }
                }

            }
        });
        // The worker starts before the adapter is checked, so it runs even when Bluetooth is
        // missing or disabled.
        mBundleWorker.start();

        // Getting a reference on the Bluetooth system service
        mBlueToothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth, which the next check reports as
        // ERROR_BLUETOOTH_NOT_SUPPORTED.
        mBluetoothAdapter = mBlueToothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            //Device does not support Bluetooth
            mIDevice.didDeviceError(this, null, SAErrors.ERROR_BLUETOOTH_NOT_SUPPORTED);
        } else {
            // A disabled adapter produces an error but no state change; the receiver reacts when
            // the adapter is later switched on.
            if (!mBluetoothAdapter.isEnabled()) {
                mIDevice.didDeviceError(this, null, SAErrors.ERROR_BLUETOOTH_DISABLED);
            }
            if (mBluetoothAdapter.isEnabled()) {
                if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    mIDevice.didDeviceError(this, null, SAErrors.ERROR_BLUETOOTH_LE_NOT_SUPPORTED);
                } else {
                    // INITIALIZED is pushed only when the adapter is on and the LE feature exists;
                    // start() runs afterwards in every case and later pushes DISCONNECTED from its
                    // own thread.
                    pushState(STATE_INITIALIZED);
                }

            }
        }
        //Start
        start();
    }

    /**
     * Scanning is stopped and a connecting, aborted or connected device is disconnected. In other
     * states only the receiver is unregistered and the worker stopped.
     */
    public void dispose()
    {
        // Unregistering first stops adapter-state events from calling start() or changing state
        // during teardown.
        context.unregisterReceiver(mBroadCastReceiver);
        // Interrupting makes the worker's take() throw, so the bundle loop ends.
        mBundleWorker.interrupt();
        // The cleanup is chosen from the current state: scanning needs stopScan, which reports
        // didDeviceScanCompleted, while the link states go through disconnect.
        switch (mConnectionState) {
            case STATE_SCANNING:
                stopScan();
                break;
            case STATE_CONNECTING:
            case STATE_ABORTED:
            case STATE_CONNECTED:
                disconnect();
                break;
            default:
        }
    }



    /**
     * A fresh callback is built on each startScan, and stopScan passes this same instance so the
     * scanner can find the scan to stop.
     */
    private  ScanCallback mScanCallback = null;
    /**
     * Builds the scan callback; individual results go to onLeScan, batches to onBatchLeScan, and
     * failures become one delegate error on the main thread.
     */
    private ScanCallback getScanCallBack() {

        return new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                WelralinSdk.SdkLog(Log.INFO, Tag + "/onScanResult", "CALLBACK TYPE " + String.valueOf(callbackType));
                WelralinSdk.SdkLog(Log.INFO, Tag + "/onScanResult", result.toString());

                // The device name and address come from the result's BluetoothDevice, and the RSSI
                // comes from the result itself.
                BluetoothDevice device = result.getDevice();
                onLeScan(device, result.getRssi(), result.getScanRecord());  
            }
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                WelralinSdk.SdkLog(Log.INFO, Tag + "/onBatchScanResults", "CALLBACK");
                // With the report delay of 1000 ms set in start(), the library delivers results as
                // batches through this method.
                onBatchLeScan(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                WelralinSdk.SdkLog(Log.ERROR, Tag + "/Scan Failed", "Error Code: " + errorCode);
                final SAErrors error;
                // Maps each library failure code to an SAErrors value; any code not listed becomes
                // ERROR_FAILURE.
                switch (errorCode) {
                    case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                        error = SAErrors.ERROR_SCAN_ALREADY_STARTED;
                        break;
                    case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                        error = SAErrors.ERROR_SCAN_APPLICATION_REGISTRATION_FAILED;
                        break;
                    case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                        error = SAErrors.ERROR_FEATURE_NOT_IMPLEMENTED;
                        break;
                    case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                        error = SAErrors.ERROR_SCAN_INTERNAL_ERROR;
                        break;
                    default:
                        error = SAErrors.ERROR_FAILURE;
                        break;
                }

                // The error is posted to the main thread, because scan callbacks arrive on another
                // thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        mIDevice.didDeviceError(core, null, error);

                    }
                });
            }
        };
    }

    /**
     * Handles a single scan result: it derives a device code, then reports the device as new or
     * updated depending on whether that code is already in the list.
     */
    private void onLeScan(final BluetoothDevice device, int rssi, ScanRecord scanRecord) {

        // getName can return null for devices without a cached name.
        String deviceName = device.getName();
        String foundDeviceMac = device.getAddress();
        String foundDeviceCode;
        // The code is the name from index 12 onward; a null name or one shorter than 12 characters
        // throws, and the MAC address is used instead. For example, a 15-character name gives its
        // last 3 characters.
        try {
            foundDeviceCode = deviceName.substring(12);
        }
        catch (Exception exc) {
            foundDeviceCode = foundDeviceMac;
        }

        // The SADevice is built from the adapter's remote device for the same address and carries
        // this result's RSSI.
        final SADevice deviceDiscovered = new SADevice(mBluetoothAdapter.getRemoteDevice(device.getAddress()), (rssi));

        // Duplicates are found by comparing foundDeviceCode with each stored device's deviceCode;
        // the first match wins.
        if (!foundDeviceCodeInArray(foundDeviceCode))  {
            deviceDiscoveredList.add(deviceDiscovered);

            runOnUiThread(new Runnable() {
                public void run() {
                    mIDevice.didDeviceDiscovered(core, deviceDiscovered);
                }
            });
        }
        else {
            // Only the stored entry's RSSI is updated, while the delegate receives the freshly
            // built SADevice, not the stored one.
            updateDeviceInArray(foundDeviceCode, rssi);

            runOnUiThread(new Runnable() {
                public void run() {
                    mIDevice.didDeviceDiscoveredUpdated(core, deviceDiscovered, false);
                }
            });
        }
    }

    /**
     * Treats each batch as the full set of currently visible devices. Worked example: old list
     * {A,B} and batch {B,C} report C as discovered, B as updated with false, and A as updated with
     * true. An empty batch reports every old device with true and leaves the list empty.
     */
    private void onBatchLeScan(List<ScanResult> results) {
        CopyOnWriteArrayList<SADevice> updatedDeviceList = new CopyOnWriteArrayList<>();
        // Keeps the previous list so it can be compared after the field is replaced.
        CopyOnWriteArrayList<SADevice> oldDeviceList = deviceDiscoveredList;

        // Builds one SADevice per result with no deduplication inside the batch, so a device
        // reported twice in a batch appears twice.
        for(ScanResult result : results ) {
            BluetoothDevice device = result.getDevice();
            String deviceName = device.getName();
            int rssi = result.getRssi();
            WelralinSdk.SdkLog(Log.INFO, Tag + "/onBatchScanResults", String.format(("Device Name: <%s>, Scan Result: %s"), deviceName == null ? "null" : deviceName, result.toString()));

            final SADevice deviceDiscovered = new SADevice(mBluetoothAdapter.getRemoteDevice(device.getAddress()), (rssi));

            updatedDeviceList.add(deviceDiscovered);
        }

        // The field is replaced, not modified. A caller that got the list earlier from
        // getDeviceDiscoveredList keeps the old list.
        deviceDiscoveredList = updatedDeviceList;

        // contains relies on SADevice equality to decide whether each device is new or already
        // known.
        for(final SADevice device : updatedDeviceList) {
            if (!oldDeviceList.contains(device)) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        mIDevice.didDeviceDiscovered(core, device);
                    }
                });
            }
            else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        mIDevice.didDeviceDiscoveredUpdated(core, device, false);
                    }
                });
            }
        }

        // Devices present before but missing from this batch are reported with true as the last
        // argument.
        for(final SADevice device : oldDeviceList) {
            if (!updatedDeviceList.contains(device)) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        mIDevice.didDeviceDiscoveredUpdated(core, device, true);
                    }
                });
            }
        }
    }


    /******
    EVERYTHING STARTS HERE FOR A LIB USE
    ********/
    private BluetoothManager mBlueToothManager;

    /**
     * Runs the setup on a new thread because it may wait for the location permission. startScan
     * and connect are refused until that thread pushes DISCONNECTED.
     */
    private void start() {
        WelralinSdk.SdkLog(Log.VERBOSE, Tag + "/start()", "state: " + mConnectionState);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Waits until the location permission is granted
                while (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Polls once a second. An interrupt is only printed and polling continues, so
                    // the thread ends only once the permission is granted.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The scanner comes from the compatibility library, which picks the platform
                // scanner API that fits the running Android version.
                mLEScanner = BluetoothLeScannerCompat.getScanner();
                // Low-latency mode with a 1000 ms report delay and software batching, so results
                // arrive about once a second through onBatchScanResults.
                settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setReportDelay(1000)
                        .setUseHardwareBatchingIfSupported(false)
                        .build();
                // Two filters in one list are combined with OR: a device passes if it advertises
                // either service UUID.
                filters = new ArrayList<>();
                filters.add(new ScanFilter.Builder().setServiceUuid(
                        ParcelUuid.fromString(WelralinServiceUuidString),
                        ParcelUuid.fromString(UUID_MASK)).build());
                filters.add(new ScanFilter.Builder().setServiceUuid(
                        ParcelUuid.fromString(BalanceServiceUuidString),
                        ParcelUuid.fromString(UUID_MASK)).build());
                // Scanning is allowed only now that the scanner and its filters exist.
                pushState(STATE_DISCONNECTED);
                // didInitialized is posted to the main thread after the state change, so the
                // delegate can call startScan or connect from it.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        mIDevice.didInitialized(core);
                    }
                };
                // Queued on the main looper; it runs whenever the main thread gets to it.
                runOnUiThread(runnable);
            }
        };
        // This is a new thread on each call; the receiver calls start() again when Bluetooth
        // returns to a pre-initialized state.
        Thread thread = new Thread(runnable);
        thread.start();
    }

    private static final long SCAN_PERIOD = 5000;

    /**
     * Requires state DISCONNECTED. A positive scanPeriod schedules stopScan after that many
     * milliseconds, and zero or a negative value scans until stopScan is called. NOT_INITIALIZED
     * reports a wait error, scanning again is ignored, and any other state reports
     * ERROR_NOT_IN_STATE_DISCONNECTED.
     */
    public void startScan(final long scanPeriod){

        WelralinSdk.SdkLog(Log.DEBUG, Tag, "SACore:startScan: mconnectionState is " + mConnectionState);
        if (mConnectionState == STATE_NOT_INITIALIZED)
            mIDevice.didDeviceError(core, null, SAErrors.ERROR_INITIALIZATION_NOT_COMPLETED_WAIT);
        else if (mConnectionState == STATE_DISCONNECTED) {
            // didDeviceScanning is called synchronously on the caller's thread, before the state
            // changes to SCANNING.
            mIDevice.didDeviceScanning(core);
            pushState(STATE_SCANNING);
            // A new scan starts with an empty list, so every device of this scan is first reported
            // as discovered.
            deviceDiscoveredList.clear();

            mScanCallback = getScanCallBack();

            // AsyncTask.execute runs the start call on the shared serial background executor, so
            // startScan returns before scanning begins.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    mLEScanner.startScan(filters, settings, mScanCallback);
                }
            });
            // The delayed stopScan does nothing if the state has already left SCANNING, for
            // example after a manual stopScan or a connect.
            if (scanPeriod > 0) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopScan();
                    }
                }, scanPeriod);
            }
        } else if (mConnectionState == STATE_SCANNING)
            WelralinSdk.SdkLog(Log.INFO, Tag, "SACore:startScan: already scanning, ignoring call");

        else
            mIDevice.didDeviceError(core, null, SAErrors.ERROR_NOT_IN_STATE_DISCONNECTED);
    }

    /**
     * Linear search by deviceCode; it returns true on the first match.
     */
    private boolean foundDeviceCodeInArray(String foundDeviceCode) {

        for (SADevice storedDeviceDiscovered : deviceDiscoveredList) {
            if (storedDeviceDiscovered.deviceCode.equals(foundDeviceCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Updates the RSSI of the first entry with a matching deviceCode; it does nothing when no
     * entry matches.
     */
    private void updateDeviceInArray(String foundDeviceCode, int rssi) {
        for (SADevice storedDeviceDiscovered : deviceDiscoveredList) {
            if (storedDeviceDiscovered.deviceCode.equals(foundDeviceCode)) {
                storedDeviceDiscovered.rssiAtScanTime = rssi;
                return;
            }
        }

    }

    /**
     * Does nothing outside SCANNING. Otherwise the state becomes DISCONNECTED before the scanner
     * stops, and didDeviceScanCompleted is called on the caller's thread.
     */
    public void stopScan() {
        if (mConnectionState == STATE_SCANNING) {
            pushState(STATE_DISCONNECTED);
            mLEScanner.stopScan(mScanCallback);
            mIDevice.didDeviceScanCompleted(core);
        }
    }

    /**
     * Returns the live list, not a copy; onBatchLeScan later replaces the field with a new list.
     */
    public CopyOnWriteArrayList<SADevice> getDeviceDiscoveredList() {
        return deviceDiscoveredList;
    }

    /**
     * Returns the live list of service wrappers, which onServicesDiscovered adds to and disconnect
     * clears.
     */
    public CopyOnWriteArrayList<SAService> getServiceDiscoveredList() {
        return serviceDiscoveredList;
    }

    /**
     * Returns the first wrapper of the given type, or null when no such service has been
     * discovered.
     */
    public SAService getServiceByType(SAService.Service serviceType) {
        for(SAService currentService : serviceDiscoveredList) {
            if(currentService.getType() == serviceType) {
                return currentService;
            }
        }
        return null;
    }

    /**
     * Throws unless the state is CONNECTED. The RSSI arrives later through onReadRemoteRssi as
     * didRemoteRssiRead, or as ERROR_FAILURE on a non-success status.
     */
    public void readRemoteRssi() throws  IllegalStateException {
        WelralinSdk.SdkLog(Log.DEBUG, Tag,  "readRemoteRssi()");
        if (mConnectionState != STATE_CONNECTED)
            throw new IllegalStateException("Device is not connected");
        if (mConnectedGatt != null) {
            mConnectedGatt.readRemoteRssi();
        } else {
            throw new IllegalStateException("Internal state is corrupted, device is connected but Gatt is null");
        }
    }

    /**
     * Blocks the calling thread for waitConnection milliseconds, then connects only from
     * DISCONNECTED, stopping a scan first. The GATT connect itself is posted to the main thread. A
     * null device gives ERROR_NO_DEVICE_FOUND, and states such as INITIALIZED or ABORTED give
     * ERROR_NOT_IN_STATE_DISCONNECTED.
     */
    public void connect(SADevice device, boolean autoReconnect) {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "connect("+(device == null ? null : device.deviceName)+", autoReconnect:" +autoReconnect+ "), current status = " + mConnectionState);
        if (mConnectionState == STATE_NOT_INITIALIZED)
            mIDevice.didDeviceError(core, null, SAErrors.ERROR_INITIALIZATION_NOT_COMPLETED_WAIT);
        else if((mConnectionState == STATE_CONNECTED) || (mConnectionState == STATE_CONNECTING))
            WelralinSdk.SdkLog(Log.ERROR, Tag, "already in connected/connecting state, NOOP");
        else {
            // Stored before connecting, so a link loss reported later can decide whether to
            // reconnect, and each new service wrapper receives the same flag.
            mAutoReconnect = autoReconnect;

            // Sets the token that connectOnTheMainThread consumes; a disconnect before the posted
            // runnable runs clears it and drops the pending connect.
            synchronized (mLock) {
                mConnectionConfirmed = true;
            }
            // Delay before connecting, longer on older API levels
            switch (Build.VERSION.SDK_INT) {
                // For example, API 23 (M) waits 200 ms and API 24 (N) waits 100 ms; releases after
                // N and those before KITKAT take the default of 0 ms.
                case Build.VERSION_CODES.KITKAT:
                    waitConnection = 600;
                    break;
                case Build.VERSION_CODES.KITKAT_WATCH:
                    waitConnection = 500;
                    break;
                case Build.VERSION_CODES.LOLLIPOP:
                    waitConnection = 400;
                    break;
                case Build.VERSION_CODES.LOLLIPOP_MR1:
                    waitConnection = 300;
                    break;
                case Build.VERSION_CODES.M:
                    waitConnection = 200;
                    break;
                case Build.VERSION_CODES.N:
                    waitConnection = 100;
                    break;
                default:
                    waitConnection = 0;
            }
            try {
                WelralinSdk.SdkLog(Log.DEBUG, Tag, "waiting " + waitConnection + " milliseconds before connecting");
                // The sleep is on the caller's thread; when connect is called from the main
                // thread, as the auto-reconnect path does, the main thread waits for it.
                Thread.sleep(waitConnection);
            } catch (InterruptedException ignored) {

            }


            // Stopping the scan moves the state to DISCONNECTED, so the check below passes.
            if (mConnectionState == STATE_SCANNING)
                stopScan();

            if(mConnectionState == STATE_DISCONNECTED) {
                // A null device is reported as ERROR_NO_DEVICE_FOUND and is not treated as an
                // exception.
                if (device == null) {
                    mIDevice.didDeviceError(this, null, SAErrors.ERROR_NO_DEVICE_FOUND);
                }
                else {
                    // mDevice and the per-device log tag are set before the post, so the GATT
                    // callbacks and logs refer to this device.
                    mDevice = device;
                    Tag = String.format("%s/%s", TAG, device.deviceName);
                    try {
                        // Only posts the connection work; the state stays DISCONNECTED until the
                        // posted runnable runs and pushes CONNECTING.
                        connectOnTheMainThread(context);
                    } catch (IllegalArgumentException e) {
                        mIDevice.didDeviceError(this,mDevice, SAErrors.ERROR_INVALID_MAC_ADDRESS);
                        pushState(STATE_DISCONNECTED);
                    }
                }
            }
            else {
                // This covers INITIALIZED, ABORTED, and any state that was SCANNING when the sleep
                // ended but was not stopped in the meantime.
                WelralinSdk.SdkLog(Log.DEBUG, Tag, "state is " + mConnectionState + " -> didDeviceError");
                mIDevice.didDeviceError(this,mDevice,SAErrors.ERROR_NOT_IN_STATE_DISCONNECTED);
            }
        }
    }

    //Connects with auto-reconnect enabled
    public void connect(SADevice device) {
        // Same as connect(device, true), so a link lost with a failure status triggers a new
        // connect.
        connect(device, true);
    }

    /**
     * Platform GATT callbacks arrive off the main thread. Calls that touch mConnectedGatt or the
     * delegate are mostly posted to the main looper, while state pushes happen directly on the
     * callback thread.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        // Turns a BluetoothProfile state into a label for logs; unknown values are printed as
        // numbers.
        private String connectionState(int status) {
            switch(status) {
                case BluetoothProfile.STATE_CONNECTED:
                    return "Connected";
                case BluetoothProfile.STATE_DISCONNECTED:
                    return "Disconnected";
                case BluetoothProfile.STATE_CONNECTING:
                    return "Connecting";
                case BluetoothProfile.STATE_DISCONNECTING:
                    return "Disconnecting";
                default:
                    return String.valueOf(status);
            }
        }


        // Answers readRemoteRssi; the delegate gets the RSSI, or ERROR_FAILURE for any status
        // other than success.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, int status) {
            WelralinSdk.SdkLog(Log.DEBUG, Tag, "SACore:onReadRemoteRssi: " + status + " -> RSSI: " + rssi);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        mIDevice.didRemoteRssiRead(core, mDevice, rssi);
                    }
                });
            }
            else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        mIDevice.didDeviceError(core, mDevice, SAErrors.ERROR_FAILURE);
                    }
                });
            }
        }

        // Handles four cases: link up, a clean disconnect, a disconnect with an error status, and
        // any other failure, which is only logged. CONNECTED means services were found, so a clean
        // disconnect before that counts as an aborted attempt.
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            WelralinSdk.SdkLog(Log.DEBUG, Tag, "SACore:onConnectionStateChange: " + status + " -> " + connectionState(newState));
            // The link is up but the state stays CONNECTING; CONNECTED is pushed only after
            // onServicesDiscovered finds a known service.
            if ((status == BluetoothGatt.GATT_SUCCESS) && (newState == BluetoothProfile.STATE_CONNECTED)) {

                // Service discovery starts 500 ms after the link comes up, through a delayed post
                // on the main looper.
                runOnUiThread(new Runnable() {
                    public void run() {

                        // If discovery cannot be started, the state is marked ABORTED and
                        // disconnect closes the gatt, reports didDisconnect and returns to
                        // DISCONNECTED.
                        if (!gatt.discoverServices()) {
                            WelralinSdk.SdkLog(Log.ERROR, Tag, "SACore:onConnectionStateChange: gatt.discoverServices() failed to start");
                            pushState(STATE_ABORTED);
                            disconnect();
                        }
                    }
                }, 500);

            } else if ((status == BluetoothGatt.GATT_SUCCESS) && (newState == BluetoothProfile.STATE_DISCONNECTED)) {
                // A clean disconnect during CONNECTING, ABORTED or any state other than CONNECTED
                // goes through disconnect(), which also clears the service list.
                if (mConnectionState != STATE_CONNECTED) {
                    pushState(STATE_ABORTED);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            disconnect();
                        }
                    });
                }
                else {
                    // From CONNECTED, the gatt is closed on the main thread and didDisconnect is
                    // reported; unlike disconnect(), this branch leaves serviceDiscoveredList
                    // untouched.
                    pushState(STATE_DISCONNECTED);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mConnectedGatt.close();
                            mConnectedGatt = null;
                            mIDevice.didDisconnect(core,mDevice);
                        }
                    });

                }
            } else if ((status != BluetoothGatt.GATT_SUCCESS) && (newState == BluetoothProfile.STATE_DISCONNECTED)) {
                //Signal lost or connection attempt failed, whatever the status (8, 133, 34, 22, 257...)
                pushState(STATE_DISCONNECTED);
                // Runs on the main thread. The gatt is closed and cleared before any reconnect, so
                // connectGatt in the reconnect creates a new one.
                runOnUiThread(new Runnable() {
                    public void run() {
                        mConnectedGatt.close();
                        mConnectedGatt = null;
                        // With auto-reconnect, connect runs from DISCONNECTED. Its GATT call is
                        // posted, so didSignalLost reaches the delegate before didConnecting.
                        if (mAutoReconnect) {
                            WelralinSdk.SdkLog(Log.DEBUG, Tag, "signal lost, auto-reconnect");
                            connect(mDevice,true);
                            WelralinSdk.SdkLog(Log.DEBUG, Tag, "after connect");
                        }
                        mIDevice.didSignalLost(core, mDevice);


                    }
                });
            } else {
                // A failure status with a state other than disconnected ends here. It is logged but
                // causes no state change or delegate callback.
                try {
                    // Only a failure status reaches the throw; a success status with a connecting
                    // or disconnecting state falls through silently.
                    if (status!= BluetoothGatt.GATT_SUCCESS)
                        throw new SAException.UnmanagedConnectionException(status, newState);
                } catch (SAException.UnmanagedConnectionException e) {
                    e.printStackTrace();
                }
            }
        }

        // Creates one wrapper per known service type not yet in serviceDiscoveredList and records
        // the firmware generation in mSDVersion. A failure status, or no known UUID at all,
        // reports nothing and leaves the state unchanged.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            WelralinSdk.SdkLog(Log.DEBUG, Tag, "SaCore:OnServicesDiscovered, status:" + status);
            // Set by any known UUID, including DFU, even when its wrapper already exists; it alone
            // decides whether the connection is reported.
            boolean found = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The platform returns the services found by the discoverServices call made in
                // onConnectionStateChange.
                List<BluetoothGattService> discoveredGattServices = gatt.getServices();

                for (BluetoothGattService gattService : discoveredGattServices) {
                    WelralinSdk.SdkLog(Log.DEBUG, Tag, "Service Discovered: " + gattService.getUuid().toString());
                    // Each known UUID creates a wrapper only when none of that type exists yet, so
                    // a later discovery run does not add duplicates. The wrapper gets the device
                    // MAC and the shared bundle queue, through which it reports back to the worker
                    // thread.
                    if (gattService.getUuid().compareTo(UUID_GENERIC_ACCESS_SERVICE) == 0) {
                        found = true;
                        boolean internalFound = false;
                        for(SAService internalService : serviceDiscoveredList) {
                            if (internalService.getType() == SAService.Service.GENERIC_ACCESS_SERVICE) {
                                internalFound = true;
                                break;
                            }

                        }
                        if (!internalFound) {
                            SAService service = new CSGenericAccessService(mDevice.deviceMac, mSABundleQueue);
                            service.SetAutoReconnect(mAutoReconnect);
                            serviceDiscoveredList.add(service);
                            // continue skips the version check below for a newly wrapped service.
                            // A service whose wrapper already exists falls through and reaches the
                            // check.
                            continue;
                        }

                    }
                    if (gattService.getUuid().compareTo(UUID_GENERIC_ATTRIBUTE_SERVICE) == 0) {
                        found = true;
                        boolean internalFound = false;
                        for(SAService internalService : serviceDiscoveredList) {
                            if (internalService.getType() == SAService.Service.GENERIC_ATTRIBUTE_SERVICE) {
                                internalFound = true;
                                break;
                            }

                        }
                        if (!internalFound) {
                            // Unlike the other wrappers, this one gets the main-thread handler and
                            // this core instead of the bundle queue.
                            SAService service = new SAGenericAttributeService(mDevice.deviceMac, mHandler, core);
                            service.SetAutoReconnect(mAutoReconnect);
                            serviceDiscoveredList.add(service);
                            continue;
                        }
                    }
                    if (gattService.getUuid().compareTo(UUID_DEVICE_INFORMATION_SERVICE) == 0) {
                        found = true; 
                        boolean internalFound = false;
                        for(SAService internalService : serviceDiscoveredList) {
                            if (internalService.getType() == SAService.Service.DEVICE_INFORMATION_SERVICE) {
                                internalFound = true;
                                break;
                            }

                        }
                        if (!internalFound) {
                            SAService service = new CSDeviceInformationService(mDevice.deviceMac, mSABundleQueue);
                            service.SetAutoReconnect(mAutoReconnect);
                            serviceDiscoveredList.add(service);
                            continue;
                        }
                    }
                    if (gattService.getUuid().compareTo(UUID_BATTERY_SERVICE) == 0) {
                        found = true; 
                        boolean internalFound = false;
                        for(SAService internalService : serviceDiscoveredList) {
                            if (internalService.getType() == SAService.Service.BATTERY_SERVICE) {
                                internalFound = true;
                                break;
                            }

                        }
                        if (!internalFound) {
                            SAService service = new CSBatteryService(mDevice.deviceMac, mSABundleQueue);
                            service.SetAutoReconnect(mAutoReconnect);
                            serviceDiscoveredList.add(service);
                            continue;
                        }
                    }
                    if (gattService.getUuid().compareTo(UUID_HEALTH_THERMOMETER_SERVICE) == 0) {
                        found = true;
                        boolean internalFound = false;
                        for(SAService internalService : serviceDiscoveredList) {
                            if (internalService.getType() == SAService.Service.HEALTH_THERMOMETER_SERVICE) {
                                internalFound = true;
                                break;
                            }

                        }
                        if (!internalFound) {
                            SAService service = new CSHealthThermometerService(mDevice.deviceMac, mSABundleQueue);
                            service.SetAutoReconnect(mAutoReconnect);
                            serviceDiscoveredList.add(service);
                            continue;
                        }
                    }
                    if (gattService.getUuid().compareTo(UUID_WELRALIN_CORE_STREAMING_SERVICE) == 0) {
                        found = true; 
                        boolean internalFound = false;
                        for(SAService internalService : serviceDiscoveredList) {
                            if (internalService.getType() == SAService.Service.WELRALIN_STREAMING_SERVICE) {
                                internalFound = true;
                                break;
                            }

                        }
                        if (!internalFound) {
                            SAService service = new SAWelralinStreamingService(mDevice.deviceMac, mSABundleQueue);
                            service.SetAutoReconnect(mAutoReconnect);
                            serviceDiscoveredList.add(service);
                            continue;
                        }
                    }
                    if (gattService.getUuid().compareTo(UUID_WELRALIN_CORE_CONTROL_POINT_SERVICE) == 0) {
                        found = true; 
                        boolean internalFound = false;
                        for(SAService internalService : serviceDiscoveredList) {
                            if (internalService.getType() == SAService.Service.WELRALIN_CONTROL_POINT_SERVICE) {
                                internalFound = true;
                                break;
                            }

                        }
                        if (!internalFound) {
                            SAService service = new SAWelralinControlPointService(mDevice.deviceMac, mSABundleQueue);
                            service.SetAutoReconnect(mAutoReconnect);
                            serviceDiscoveredList.add(service);
                            continue;
                        }
                    }
                    if (gattService.getUuid().compareTo(UUID_BALANCE_STREAMING_SERVICE) == 0) {
                        found = true; 
                        boolean internalFound = false;
                        for(SAService internalService : serviceDiscoveredList) {
                            if (internalService.getType() == SAService.Service.BALANCE_STREAMING_SERVICE) {
                                internalFound = true;
                                break;
                            }

                        }
                        if (!internalFound) {
                            SAService service = new SABalanceStreamingService(mDevice.deviceMac, mSABundleQueue);
                            service.SetAutoReconnect(mAutoReconnect);
                            serviceDiscoveredList.add(service);
                            continue;
                        }
                    }
                    // mSDVersion is 5 once the DFU service is seen, otherwise 3 when any other
                    // service reaches this check. Services that already have a wrapper also reach
                    // this check.
                    if (gattService.getUuid().compareTo(UUID_NORDIC_DFU_SERVICE) == 0) {
                        found = true;
                        mSDVersion = 5;
                    } else if (mSDVersion != 5) {
                        mSDVersion = 3;
                    }

                }
                // Delegate order on the main thread: didServicesDiscovered, then the state becomes
                // CONNECTED, then didConnect, so isConnected is still false during
                // didServicesDiscovered.
                if (found) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mIDevice.didServicesDiscovered(core, mDevice);
                            pushState(STATE_CONNECTED);
                            mIDevice.didConnect(core, mDevice);
                        }
                    });
                }
            }
        }
    };

    /**
     * Guards mConnectionConfirmed between connect, connectOnTheMainThread and disconnect, which
     * may run on different threads.
     */
    private final Object mLock = new Object();

    /**
     * Posts the connectGatt call to the main thread. It runs only if the token from connect is
     * still set, and the token is consumed so one connect call leads to at most one connectGatt.
     */
    private void connectOnTheMainThread(final Context context) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The token is read and cleared in one locked step, so a disconnect cannot slip
                // between the check and the clear.
                boolean doExecute = false;
                synchronized (mLock) {
                    doExecute = mConnectionConfirmed;
                    mConnectionConfirmed = false;
                }
                // When disconnect cleared the token first, nothing happens and the state stays
                // DISCONNECTED with no delegate call.
                if (doExecute) {
                    WelralinSdk.SdkLog(Log.DEBUG, Tag, "connectOnUiThread()");
                    try {
                        // Before API 23 (M) connectGatt has no transport argument. From M on, the
                        // LE transport is requested explicitly. autoConnect is false in both
                        // cases, so this is a direct connection attempt.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            mConnectedGatt = mDevice.device.connectGatt(context, false, mGattCallback);
                        } else {
                            mConnectedGatt = mDevice.device.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                        }
                        // didConnecting is called before the state changes to CONNECTING.
                        mIDevice.didConnecting(core, mDevice);
                        pushState(STATE_CONNECTING);
                    } catch (IllegalArgumentException e) {
                        // On an IllegalArgumentException from connectGatt, the device and log tag
                        // are reset, and no state is pushed, so the state stays DISCONNECTED.
                        mIDevice.didDeviceError(core, mDevice, SAErrors.ERROR_INVALID_OR_NULL_CALLBACK);
                        mDevice = null;
                        Tag = TAG;
                    }
                }
            }
        });
    }


    /**
     * True only after service discovery pushed CONNECTED; a link that is up but still discovering
     * reports false.
     */
    public boolean isConnected()
    {
        if (mConnectionState == STATE_CONNECTED)
            return true;
        else
            return false;
    }

    /**
     * Runs under mLock so it cannot interleave with the token check in connectOnTheMainThread. The
     * service list is cleared only when there is a gatt to disconnect and the state is not
     * DISCONNECTED. Closing the gatt stops its callbacks, so the state, the gatt and didDisconnect
     * are settled here.
     */
    public void disconnect() {
        synchronized (mLock) {
            WelralinSdk.SdkLog(Log.DEBUG, Tag, "disconnect()");
            // A connect still waiting in the main queue is dropped even when no gatt exists yet.
            mConnectionConfirmed = false;
            // Does nothing else when there is no gatt, for example during the pre-connect sleep in
            // connect.
            if ((mConnectionState != STATE_DISCONNECTED) && (mConnectedGatt != null)) {
                serviceDiscoveredList.clear();
                mConnectedGatt.disconnect();
                mConnectedGatt.close();
                mConnectedGatt = null;
                // After DISCONNECTED is pushed, ABORTED or CONNECTED becomes the saved history
                // used by popState.
                pushState(STATE_DISCONNECTED);
                runOnUiThread(new Runnable() {
                    public void run() {
                        mIDevice.didDisconnect(core, mDevice);
                    }
                });
            }
        }
    }

    /**
     * 0 before any discovery; onServicesDiscovered sets it to 3 or 5.
     */
    public int getSDVersion() {
        return mSDVersion;
    }



    /**
     * Main-looper handler behind runOnUiThread and the startScan timeout; it is assigned in the
     * constructor.
     */
    private Handler mHandler;

    /**
     * Reacts to adapter power changes and runs on the main thread. Turning off saves the current
     * state through pushState, and turning on restores it with popState and reports it again to
     * the delegate.
     */
    private final BroadcastReceiver mBroadCastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            WelralinSdk.SdkLog(Log.DEBUG, Tag + "/BroadcastActions", "Action " + action + " received");
            switch (action) {
                case (BluetoothAdapter.ACTION_STATE_CHANGED): {
                    // -1 is the fallback when the extra is missing, and it matches none of the
                    // cases below.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                            WelralinSdk.SdkLog(Log.DEBUG, Tag + "/BroadcastActions","Bluetooth is on");
                            // Restores the state saved when Bluetooth went off. For example,
                            // CONNECTED then off then on gives CONNECTED again and calls
                            // didConnect. Two off events in a row save NOT_INITIALIZED, so the
                            // next on restores that value and runs start().
                            popState();     //Bluetooth is on now
                            // A pre-initialized state reruns start(). Other restored states are
                            // only reported, and no scan or connection is resumed.
                            switch (mConnectionState) {
                                case STATE_NOT_INITIALIZED:
                                case STATE_INITIALIZED:
                                    start();
                                    break;
                                case STATE_DISCONNECTED:
                                case STATE_SCANNING:
                                case STATE_CONNECTING:
                                case STATE_ABORTED:
                                    mIDevice.didDisconnect(core, mDevice);
                                    break;

                                case STATE_CONNECTED:
                                    mIDevice.didConnect(core, mDevice);
                                    break;

                                default:

                            }
                            break;
                        // Turning off pushes NOT_INITIALIZED, which makes startScan and connect
                        // report the wait error until the state is restored or start() runs again.
                        case BluetoothAdapter.STATE_OFF:
                            WelralinSdk.SdkLog(Log.DEBUG, Tag + "/BroadcastActions","Bluetooth is off");
                            pushState(STATE_NOT_INITIALIZED);
                            mIDevice.didUninitialized(core);
                            mIDevice.didDeviceError(core, null, SAErrors.ERROR_BLUETOOTH_DISABLED);
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            WelralinSdk.SdkLog(Log.DEBUG, Tag + "/BroadcastActions","Bluetooth is turning on");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            WelralinSdk.SdkLog(Log.DEBUG, Tag + "/BroadcastActions","Bluetooth is turning off");
                            break;

                    }
                    break;

                }
            }
        }
    };
    /**
     * Saves the current state as the one-step history before setting the new one; every state
     * change in the class goes through this method.
     */
    private void pushState(int newState){
        mOldConnectionState = mConnectionState;
        mConnectionState = newState;
    }

    /**
     * Restores the state saved by the last pushState; a second call returns the same value because
     * the history is not cleared.
     */
    private void popState(){
        mConnectionState = mOldConnectionState;
    }

    /**
     * Called by the bundle worker for SERVICE_STARTED. It marks the service as running in the
     * class-level SAService.ServiceStatus map, sets CONNECTED and keeps the reported handler.
     */
    @Override
    public void onServiceStarted(SADevice device, SAService.Service service, Handler mHandler) {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "SACore:OnServiceStarted");
        SAService.ServiceStatus.put(service, true);
        pushState(STATE_CONNECTED);
        handlers.put(service, mHandler);
        // The comparison is by reference, so an equal but distinct SADevice object is also logged
        // as a mismatch; the event is still reported.
        if (device != mDevice) {
            WelralinSdk.SdkLog(Log.ERROR, Tag, String.format("BUG!!! onServiceStarted called with mismatching device, device = %s, mDevice = %s", 
                    device.deviceName, mDevice.deviceName));
        }
            runOnUiThread(new Runnable() {
                public void run() {
                    mIDevice.didServiceStatusChange(core, device, SAService.ServiceStatus);
                }
            });

    }

    /**
     * Marks the service as stopped. The state is pushed to CONNECTED only when the status map
     * contains no true value, so with other services still running the state is unchanged.
     */
    @Override
    public void onServiceStopped(SADevice device, SAService.Service service, Handler mHandler) {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "SACore:OnServiceStopped");
        SAService.ServiceStatus.put(service, false);
        if (!SAService.ServiceStatus.containsValue(true)) {
            pushState(STATE_CONNECTED);
        }
        // Removing the handler means handlers holds only services that reported started and not
        // yet stopped.
        handlers.remove(service);
        if (device != mDevice) {
            WelralinSdk.SdkLog(Log.ERROR, Tag, String.format("BUG!!! onServiceStopped called with mismatching device, device = %s, mDevice = %s",
                    device.deviceName, mDevice.deviceName));
        }
        runOnUiThread(new Runnable() {
            public void run() {
                mIDevice.didServiceStatusChange(core, device, SAService.ServiceStatus);
            }
        });

    }

    /**
     * Forwards a service error to the delegate on the main thread, with the device the bundle
     * carried rather than mDevice.
     */
    @Override
    public void onServiceError(SADevice device, SAService.Service service, SAErrors error) {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "SACore:OnServiceError");
        if (device != mDevice) {
            WelralinSdk.SdkLog(Log.ERROR, Tag, String.format("BUG!!! onServiceError called with mismatching device, device = %s, mDevice = %s",
                    device.deviceName, mDevice.deviceName));
        }
        runOnUiThread(new Runnable() {
            public void run() {
                mIDevice.didDeviceError(core, device, error);
            }
        });

    }

    /**
     * Only logs; SERVICE_STARTING changes no state and reaches no delegate callback.
     */
    @Override
    public void onServiceStarting(SADevice device, SAService.Service service) {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, String.format("SACore:OnServiceStarting: %s", service));

    }
}
