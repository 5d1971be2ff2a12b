/*
 * Exposes one device's Bluetooth Device Information Service, identified by MAC, as string reads on
 * top of the SAService connection lifecycle. The callback from getGattCallBack drives the state. A
 * successful connect starts service discovery, and discovery fills characteristicMap with the
 * service's characteristics keyed by 16-bit UUID, then reports connect or resume. A disconnect
 * either reports a stop or pause, or tears the service down and may reconnect. Each read method
 * checks the map, registers its command as a listener, starts the GATT read and then asks the
 * command for the result, which the read, write and change callbacks hand to every subscriber.
 * Delegate callbacks are posted through mHandler, which start creates.
 */
package com.welralin.sensorialibrary;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static com.welralin.sensorialibrary.WelralinSdk.SdkLog;

public class CSDeviceInformationService extends SAService implements Serializable {

    private CSDeviceInformationService() {

    }

    /**
     * The 16-bit Device Information Service id 0x180A expanded into the Bluetooth base UUID;
     * discovery looks the service up by this value and both constructors copy it into uuidService.
     */
    private final UUID UUID_DEVICE_INFORMATION_SERVICE =
            UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    /**
     * Builds a service without a bundle queue; the characteristic map starts empty and gains
     * entries only when discovery succeeds, so any read before then reports the characteristic as
     * not implemented and returns null.
     */
    public CSDeviceInformationService (String device_mac) {
        super(device_mac);
        Tag = CSDeviceInformationService.class.getSimpleName();
        SdkLog(Log.DEBUG, Tag, "ctor");
        characteristicMap = new HashMap<>();
        mServiceName = "Device Information Service";
        uuidService = UUID_DEVICE_INFORMATION_SERVICE;
    }
    /**
     * Same setup as the single-argument constructor, except that the bundle queue is also passed
     * to the superclass.
     */
    public CSDeviceInformationService (String device_mac, BlockingQueue<SABundleObject> bundle){
        super(device_mac, bundle);
        Tag = CSDeviceInformationService.class.getSimpleName();
        SdkLog(Log.DEBUG, Tag, "ctor");
        characteristicMap = new HashMap<>();
        mServiceName = "Device Information Service";
        uuidService = UUID_DEVICE_INFORMATION_SERVICE;
    }

    @Override
    Service getType() {
        return Service.DEVICE_INFORMATION_SERVICE;
    }

    /**
     * This instance's characteristics, from its own discovery; the read methods only check
     * whether a key is present.
     */
    private HashMap<Integer, BluetoothGattCharacteristic> characteristicMap;

    private LinkedBlockingQueue<Object> mwcQueue = new LinkedBlockingQueue<>();
    /**
     * Posts to mHandler instead of running inline, so delegate callbacks run on the Handler's
     * thread; mHandler is only assigned in start, so start has to have run before anything is
     * posted.
     */
    @Override
    protected void runOnUiThread(Runnable runnable) {
        mHandler.post(runnable);
    }



    @Override
    public void start(SAServiceInterface delegate, final Context context) throws InterruptedException {
        SdkLog(Log.DEBUG, Tag, "start");
        // The no-argument Handler binds to the looper of the thread calling start, and that thread
        // then receives every callback this class posts; each start replaces the Handler,
        // including the restart run from a posted Runnable after a disconnect.
        mHandler = new Handler();
        try {
            super.start(delegate, context);
            } catch (InterruptedException e) {
            // An interrupt from super.start is only printed, so despite its throws clause start
            // never passes an InterruptedException on to its caller.
            e.printStackTrace();
            }
    }

    /**
     * This service has no optional writer, so both writer hooks do nothing.
     */
    @Override
    protected void setOptionalWriter(boolean isRt){

    }

    @Override
    protected void deleteOptionalWriter(){

    }

    @Override
    public void resume() throws InterruptedException {
        SdkLog(Log.DEBUG, Tag, "resume");
        super.resume();
    }

    @Override
    public void pause() {
        SdkLog(Log.DEBUG, Tag, "pause");
        super.pause();
    }

    @Override
    public void stop() {
        SdkLog(Log.DEBUG, Tag, "stop");
        super.stop();
    }

    @Override
    public void dispose() {

    }

    /**
     * Returns null when the characteristic was not discovered or the read could not be started,
     * and otherwise whatever string the command yields after the read, possibly empty; each
     * failure is also reported to the delegate through didServiceError on the Handler thread.
     */
    public String readManufacturerName () {
        SdkLog(Log.DEBUG, Tag, "readManufacturerName");
        String response = null;
        final CSManufacturerName command = new CSManufacturerName();
        // The key is the command's characteristic id cast to int, the same form that discovery
        // stores through intValue, so a characteristic the device lacks is caught here before any
        // GATT call.
        if (!characteristicMap.containsKey((int)command.getCharacteristic())) {
            if (mIServiceDelegate != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The id is formatted with %02X, where 02 is only a minimum width, so an
                        // id of 0x1234 prints as 0x1234.
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readManufacturerName", SAErrors.ERROR_CHARACTERISTIC_NOT_IMPLEMENTED, String.format("The mandatory characteristic 0x%02X of Device Information Service is not implemented", command.getCharacteristic()));
                    }
                });
            }
            return null;
        }
        // Registered before the read starts so the command is listening when the read callback
        // fires, and removed again after either outcome; the early return above never registers
        // it.
        addListener(command);
        // ReadCharacteristic only says whether the platform accepted the request; the value itself
        // arrives later through onCharacteristicRead.
        if (ReadCharacteristic(command)) {
            // An empty result counts as a failure and is reported with the command's own last
            // error, yet the empty string is still returned; here the delegate is checked for null
            // only when the Runnable runs.
            if ((response = ((CSManufacturerName) command).readManufacturerName()).isEmpty()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (mIServiceDelegate != null) {
                            mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readManufacturerName", command.getLastError(), null);
                        }
                    }
                });
            }

        }
        else {
            // A refused read is reported with the same not-implemented code but a different
            // message, and response stays null.
            if (mIServiceDelegate != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readManufacturerName", SAErrors.ERROR_CHARACTERISTIC_NOT_IMPLEMENTED, String.format("Error reading Device Information Service characteristic 0x%02X ", command.getCharacteristic()));
                    }
                });
            }
        }
        removeListener(command);
        return response;
    }
    /**
     * Same steps as readManufacturerName with a CSHardwareRevision command; only the method name
     * in the error reports differs.
     */
    public String readHardwareRevision () {
        SdkLog(Log.DEBUG, Tag, "readHardwareRevision");
        String response = null;
        final CSHardwareRevision command = new CSHardwareRevision();
        if (!characteristicMap.containsKey((int)command.getCharacteristic())) {
            if (mIServiceDelegate != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readHardwareRevision", SAErrors.ERROR_CHARACTERISTIC_NOT_IMPLEMENTED, String.format("The mandatory characteristic 0x%02X of Device Information Service is not implemented", command.getCharacteristic()));
                    }
                });
            }
            return null;
        }
        addListener(command);
        if (ReadCharacteristic(command)) {
            if ((response = ((CSHardwareRevision) command).readHardwareRevision()).isEmpty()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (mIServiceDelegate != null) {
                            mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readHardwareRevision", command.getLastError(), null);
                        }
                    }
                });
            }

        }
        else {
            if (mIServiceDelegate != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readHardwareRevision", SAErrors.ERROR_CHARACTERISTIC_NOT_IMPLEMENTED, String.format("Error reading Device Information Service characteristic 0x%02X ", command.getCharacteristic()));
                    }
                });
            }
        }
        removeListener(command);
        return response;
    }

    /**
     * Same steps as readManufacturerName with a CSFirmwareRevision command and its own method name
     * in the error reports.
     */
    public String readFirmwareRevision () {
        SdkLog(Log.DEBUG, Tag, "readFirmwareRevision");
        String response = null;
        final CSFirmwareRevision command = new CSFirmwareRevision();
        if (!characteristicMap.containsKey((int)command.getCharacteristic())) {
            if (mIServiceDelegate != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readFirmwareRevision", SAErrors.ERROR_CHARACTERISTIC_NOT_IMPLEMENTED, String.format("The mandatory characteristic 0x%02X of Device Information Service is not implemented", command.getCharacteristic()));
                    }
                });
            }
            return null;
        }
        addListener(command);
        if (ReadCharacteristic(command)) {
            if ((response = ((CSFirmwareRevision) command).readFirmwareRevision()).isEmpty()) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (mIServiceDelegate != null) {
                            mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readFirmwareRevision", command.getLastError(), null);
                        }
                    }
                });
            }

        }
        else {
            if (mIServiceDelegate != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readFirmwareRevision", SAErrors.ERROR_CHARACTERISTIC_NOT_IMPLEMENTED, String.format("Error reading Device Information Service characteristic 0x%02X ", command.getCharacteristic()));
                    }
                });
            }
        }
        removeListener(command);
        return response;
    }

    /**
     * Same contract as readManufacturerName.
     */
    public String readSerialNumber () {
        SdkLog(Log.DEBUG, Tag, "readSerialNumber");
        String response = null;
        final CSSerialNumber command = new CSSerialNumber();
        if (!characteristicMap.containsKey((int)command.getCharacteristic())) {
            if (mIServiceDelegate != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readSerialNumber", SAErrors.ERROR_CHARACTERISTIC_NOT_IMPLEMENTED, String.format("The mandatory characteristic 0x%02X of Device Information Service is not implemented", command.getCharacteristic()));
                    }
                });
            }
            return null;
        }
        addListener(command);
        if (ReadCharacteristic(command)) {
            if ((response = ((CSSerialNumber) command).readSerialNumber()).isEmpty()) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (mIServiceDelegate != null) {
                            mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readSerialNumber", command.getLastError(), null);
                        }
                    }
                });
            }
        }
        else {
            if (mIServiceDelegate != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readSerialNumber", SAErrors.ERROR_CHARACTERISTIC_NOT_IMPLEMENTED, String.format("Error reading Device Information Service characteristic 0x%02X ", command.getCharacteristic()));
                    }
                });
            }
        }
        removeListener(command);
        return response;
    }

    /**
     * Looks up the discovered characteristic by the command's id and asks the connected GATT to
     * read it; every caller checks the map first. The result tells only whether BluetoothGatt
     * started the read, not whether it succeeded, and false covers any case in which the platform
     * refuses.
     */
    private boolean ReadCharacteristic(SACommand command) {
        SdkLog(Log.DEBUG, Tag, "ReadCharacteristic: " + ToHexString(command.getCharacteristic()));
        if(!mConnectedGatt.readCharacteristic(characteristicMap.get((int) command.getCharacteristic()))) {
            return false;
        }
        return true;
    }

    /**
     * Builds a fresh callback object on each call; all its handlers share this instance's status,
     * characteristic map, Handler and subscribers.
     */
    @Override
    BluetoothGattCallback getGattCallBack() {

        return new BluetoothGattCallback() {

        // Turns a BluetoothProfile state into a label for the log; any other value is printed as
        // its number, so 7 gives "7".
        private String connectionState(int status) {
            switch (status) {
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
        // Five cases are checked in order: success with connected starts discovery; success with
        // disconnected handles a stop, a pause or an older-platform drop; failure with
        // disconnected closes and may resume; status 133 while connected before Lollipop closes
        // and may resume; and any other failure is only logged. A successful change to connecting
        // or disconnecting matches none of them and does nothing.
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            SdkLog(Log.DEBUG, Tag, "Connection State Change: "+status+" -> "+connectionState(newState)+" API = " + android.os.Build.VERSION.SDK_INT);
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                /*
                 * Once successfully connected, we must next discover all the services on the
                 * device before we can read and write their characteristics.
                 */
                if (mServiceStatus.compare(SERVICE_STATUS_DISCONNECTED) || mServiceStatus.compare(SERVICE_STATUS_PAUSED)) {
                    // Discovery runs only from disconnected or paused, and in any other status
                    // this event is ignored; onServicesDiscovered then completes the start or
                    // resume.
                    SdkLog(Log.DEBUG, Tag, "Before Gatt discovery services");
                    gatt.discoverServices();
                }
            } else if (status == BluetoothGatt.GATT_SUCCESS &&
                    newState == BluetoothProfile.STATE_DISCONNECTED) {
                // platform disconnected from device

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && !mServiceStatus.compare(SERVICE_STATUS_PAUSED)) {
                    // Before Lollipop, a disconnect that was not preceded by a pause is treated as
                    // a drop. The service is torn down on the Handler thread and, with
                    // mAutoReconnect, fully restarted with start and resume rather than only
                    // resumed.
                    mServiceStatus.set(SERVICE_STATUS_DISCONNECTED);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Pause and then stop, in that order, run on the Handler thread rather
                            // than on the thread that delivered this callback.
                            CSDeviceInformationService.this.pause();
                            CSDeviceInformationService.this.stop();
                            // Status is reset to uninitialized after stop() so that the restart
                            // below begins from a clean state.
                            CSDeviceInformationService.this.mServiceStatus.set(SERVICE_STATUS_UNINITIALIZED);
                            if (mAutoReconnect) {
                                SdkLog(Log.DEBUG, Tag, "Try to reconnect from error:" + status);
                                try {
                                    // start replaces mHandler, and the restart reuses
                                    // mIServiceDelegate and mContext as they stand.
                                    start(mIServiceDelegate, mContext);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    resume();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    });

                } else {
                    // Reached on Lollipop and later for every successful disconnect, and on older
                    // platforms when the disconnect follows a pause; the bundle hears about the
                    // stop in both cases.
                    if (mIBundle != null) {
                        try {
                            mIBundle.onServiceStopped(mDevice, Service.DEVICE_INFORMATION_SERVICE, mHandler);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Paused marks a requested pause; the delegate hears didServicePause only in
                    // that case.
                    if (mServiceStatus.compare(SERVICE_STATUS_PAUSED)) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mIServiceDelegate != null) {
                                    mIServiceDelegate.didServicePause(mDevice, getType());
                                }
                            }
                        });
                    }
                }
                // Counted down for every successful disconnect, whichever branch ran above, which
                // releases a thread waiting on the latch.
                if (mCountDownLatch != null)
                    mCountDownLatch.countDown();
            } else if (status != BluetoothGatt.GATT_SUCCESS &&
                    newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A disconnect with an error status sets the status at once, while closing the
                    // GATT and any resume wait for the Handler thread; unlike the pre-Lollipop
                    // drop, no stop or start is done, only resume.
                    mServiceStatus.set(SERVICE_STATUS_DISCONNECTED);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mConnectedGatt.close();
                            if (mAutoReconnect) {
                                SdkLog(Log.DEBUG, Tag, "Try to reconnect from error:" + status);
                                try {
                                    resume();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

            }else if(status == 133 && newState == BluetoothProfile.STATE_CONNECTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                // Status 133 reported together with a connected state is treated like an error
                // disconnect only before Lollipop; on later platforms it falls through to the
                // final branch.
                mServiceStatus.set(SERVICE_STATUS_DISCONNECTED);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mConnectedGatt.close();
                        if (mAutoReconnect) {
                            SdkLog(Log.DEBUG, Tag, "Try to reconnect from error =" + status + " new status = "+newState+" API = " + android.os.Build.VERSION.SDK_INT);
                            try {
                                resume();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }

            else if (status != BluetoothGatt.GATT_SUCCESS) {
                try {
                    // The exception is thrown and caught on the spot, so it only puts a stack
                    // trace in the log; the status and the connection stay unchanged.
                    throw new SAException.UnmanagedConnectionException(status, newState);
                } catch (SAException.UnmanagedConnectionException e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery status is ignored entirely: no map update, no status change and
            // no delegate call.
            SdkLog(Log.DEBUG, Tag, "onServicesDiscovered");
            if(status == BluetoothGatt.GATT_SUCCESS)
            {
                // The service is looked up on mConnectedGatt rather than on the gatt argument.
                BluetoothGattService gattService = mConnectedGatt.getService(UUID_DEVICE_INFORMATION_SERVICE);
                if(gattService != null)
                {

                    SdkLog(Log.INFO, Tag, "Service UUID found: " + gattService.getUuid().toString());
                    List<BluetoothGattCharacteristic> gattCharacteristics =
                            gattService.getCharacteristics();

                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics)
                    {
                        // Keys are the 16-bit short form of each characteristic UUID as an int.
                        // HashMap.put lets a later characteristic with the same key replace an
                        // earlier one, and nothing clears the map, so entries from an earlier
                        // discovery stay until overwritten.
                        Long gattKey = BluetoothUtils.get16BitBluetoothUUID(gattCharacteristic.getUuid());
                        characteristicMap.put(gattKey.intValue(), gattCharacteristic);
                    }
                    // Only a start from disconnected or a resume from paused is reported; the status
                    // is taken before the post, since it becomes connected before the Runnable runs.
                    if (mServiceStatus.compare(SERVICE_STATUS_DISCONNECTED) || mServiceStatus.compare(SERVICE_STATUS_PAUSED)) {
                        // The bundle is told synchronously, before the delegate's connect or
                        // resume callback is posted.
                        if (mIBundle != null) {
                            try {
                                mIBundle.onServiceStarted(mDevice, Service.DEVICE_INFORMATION_SERVICE, mHandler);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        final boolean connecting = mServiceStatus.compare(SERVICE_STATUS_DISCONNECTED);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (connecting) {
                                    SdkLog(Log.DEBUG, Tag, "Service discovered and connected");
                                    if (mIServiceDelegate != null) {
                                        mIServiceDelegate.didServiceConnect(mDevice, getType());
                                    }
                                }
                                else {
                                    if (mIServiceDelegate != null) {
                                        mIServiceDelegate.didServiceResume(mDevice, getType());
                                    }
                                    SdkLog(Log.DEBUG, Tag, "Service resumed");
                                }
                            }
                        });
                        SdkLog(Log.DEBUG, Tag, "THREAD is started");
                        // Set after the post, but the Runnable uses the captured flag, so it does
                        // not matter when it runs.
                        mServiceStatus.set(SERVICE_STATUS_CONNECTED);
                    }
                } else {
                    // The status stays as it was, so the check below does not start the worker
                    // thread. Later reads find no characteristics unless an earlier discovery
                    // stored them.
                    SdkLog(Log.INFO, Tag, "Service not found for UUID: " + uuidService.toString());
                    if (mIBundle != null) {
                        try {
                            mIBundle.onServiceError(mDevice, getType(), SAErrors.ERROR_SERVICE_NOT_FOUND);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mIServiceDelegate != null) {
                                mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "onServicesDiscovered", SAErrors.ERROR_SERVICE_NOT_FOUND, null);
                            }
                        }
                    });

                }
                // The worker thread is started only on the first initialization and only when
                // discovery has set connected.
                if (firstInitialization && mServiceStatus.compare(SERVICE_STATUS_CONNECTED)) {
                    mThreadStart.start();
                }

            }
        }
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Every subscriber gets every write result, whatever characteristic it belongs to,
            // each in its own WelralinGattCharacteristic carrying the status. Holding the
            // subscribers lock keeps other code that also locks on the list from changing it
            // during the loop.
            SdkLog(Log.DEBUG, Tag, "onCharacteristicWrite: " + ToHexString(characteristic.getValue()));
            synchronized (subscribers) {
                for (SACommand c : subscribers) {
                    c.setCharacteristic(new WelralinGattCharacteristic(characteristic, status));
                }
            }
        }
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Read results are handed out the same way, so a read method's command receives them
            // while it is registered.
            SdkLog(Log.DEBUG, Tag, "onCharacteristicRead:" + ToHexString(characteristic.getValue()));
            synchronized (subscribers) {
                for (SACommand c : subscribers) {
                    c.setCharacteristic(new WelralinGattCharacteristic(characteristic, status));
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications are wrapped without a status, unlike reads and writes.
            SdkLog(Log.DEBUG, Tag, "onCharacteristicChanged: " + ToHexString(characteristic.getValue()));
            synchronized (subscribers) {
                for (SACommand c : subscribers) {
                    c.setCharacteristic(new WelralinGattCharacteristic(characteristic));
                }
            }
        }
        };
    }
}
