/*
 * Connects to a thermometer over Bluetooth LE, subscribes to temperature measurements and hands
 * each reading to a delegate on the main thread. The GATT callback drives the flow: a successful
 * connect from disconnected or paused triggers service discovery. Discovery finds the measurement
 * characteristic and enables indications or notifications. Each characteristic change is then
 * decoded into Celsius, stored in the temperature field and posted through receiveTemperature.
 * Connection status lives in the shared mServiceStatus, which the callback and pause both read and
 * write. Every delegate callback is posted through runOnUiThread to the handler that start creates
 * on the main looper.
 */
package com.welralin.sensorialibrary;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;

import static com.welralin.sensorialibrary.WelralinSdk.SdkLog;

public class CSHealthThermometerService extends SAService implements Serializable {

    /**
     * Standard Bluetooth UUIDs: 0x1809 is the Health Thermometer service and 0x2A1C the
     * Temperature Measurement characteristic that discovery looks for.
     */
    private UUID UUID_HEALTH_THERMOMETER_SERVICE = UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");
    private final UUID UUID_HEALTH_THERMOMETER_SERVICE_CHARACTERISTIC = UUID.fromString("00002A1C-0000-1000-8000-00805f9b34fb");
    /**
     * Set during discovery when the measurement characteristic is found. If it is still null after
     * the loop, discovery reports ERROR_CHARACTERISTIC_NOT_FOUND.
     */
    private BluetoothGattCharacteristic mCharacteristicRX = null;
    private Thread receiveThread = null;
    private boolean initializationFailed = false;
    /**
     * Last decoded reading, written by convertTemperatureToCelsius already rounded to two
     * decimals; 0 until the first measurement arrives.
     */
    private float temperature; //in   Celsius


    /**
     * A HandlerThread whose Handler is built from its own looper. Start the thread before
     * prepareHandler, since getLooper gives null for an unstarted thread. Call prepareHandler
     * before postTask, or the handler is still null.
     */
    private class MyWorkerThread extends HandlerThread {
        private Handler mWorkerHandler;

        MyWorkerThread(String name) { super(name); }

        void postTask(Runnable task){
            mWorkerHandler.post(task);
        }

        void prepareHandler(){
            mWorkerHandler = new Handler(getLooper());
        }
    }

    private MyWorkerThread mWorkerThread;
    /**
     * Posts to mHandler, which start sets to a main-looper Handler, so every delegate callback in
     * this class runs on the main thread.
     */
    @Override
    protected void runOnUiThread(Runnable r) {
        mHandler.post(r);
    }


    private CSHealthThermometerService() {

    }

    public CSHealthThermometerService(String deviceAddress) {
        super(deviceAddress);
        SdkLog(Log.DEBUG, Tag, "ctor");
        mServiceName = "Health Thermometer Service";
        uuidService = UUID_HEALTH_THERMOMETER_SERVICE_CHARACTERISTIC;

    }

    CSHealthThermometerService(String deviceAddress, BlockingQueue<SABundleObject> bundle) {
        super(deviceAddress, bundle);
        SdkLog(Log.DEBUG, Tag, "ctor");
        mServiceName = "Health Thermometer Service";
        uuidService = UUID_HEALTH_THERMOMETER_SERVICE;

    }

    @Override
    SAService.Service getType() {
        return Service.HEALTH_THERMOMETER_SERVICE;
    }

    @Override
    public void start(SAServiceInterface service_delegate, Context context) throws InterruptedException {
        SdkLog(Log.DEBUG, Tag, "HealthThermometerService:start");
        // Assigned before the base start so that anything it triggers through runOnUiThread
        // already has a handler. An InterruptedException from the base start is printed and
        // swallowed, not rethrown.
        mHandler = new Handler(Looper.getMainLooper());
        try {
            super.start(service_delegate,context);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setOptionalWriter(boolean init) {

    }

    @Override
    protected void deleteOptionalWriter() {

    }

    @Override
    public void resume() throws InterruptedException {
        SdkLog(Log.DEBUG, Tag, "resume");
        super.resume();
    }

    private void receiveTemperature(final SAErrors err, final Object receivedLength)
    {
        // On success the delegate receives the temperature stored when this was called;
        // receivedLength is ignored.
        if (err == SAErrors.ERROR_SUCCESS) {
            final float value = temperature;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {


                    if (mIServiceDelegate != null) {
                        ((CSHealthThermometerServiceInterface) mIServiceDelegate).didUpdateTemperature(value);
                    }

                }
            });
        }
        else if (err == SAErrors.ERROR_UNEXPECTED_PROTOCOL_LENGTH) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mIServiceDelegate != null) {
                        // receivedLength must be an Integer, or the cast fails inside the posted
                        // runnable.
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "receiveTemperature", err, String.format(Locale.US, "Expected length=20 received length=%d", (Integer) receivedLength));
                    }
                }
            });
        }
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mIServiceDelegate != null) {
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "receiveTemperature", err, null);
                    }
                }
            });
        }
    }

    @Override
    public void pause() {
        SdkLog(Log.DEBUG, Tag,"pause");
        // When initialization failed the base pause is skipped; the status is set straight to
        // paused.
        if(!initializationFailed)
            super.pause();
        else
        {
            deleteOptionalWriter();

             // The status is set directly so that a later connect event sees paused and runs
             // discovery again.
             mServiceStatus.set(SERVICE_STATUS_PAUSED);

        }

        // Cleared on every pause, whichever branch ran.
        receiveThread = null;
    }

    @Override
    public void stop() {
        SdkLog(Log.DEBUG, Tag,"stop");
        super.stop();
    }

    @Override
    public void dispose() {
        //Not implemented
    }

    /**
     * @return BluetoothGattCallback
     */
    @Override
    BluetoothGattCallback getGattCallBack() {



        BluetoothGattCallback gattCallback;


        // This anonymous callback closes over the service's fields. It reads and updates
        // mServiceStatus, mConnectedGatt and mCharacteristicRX, so its branches depend on the
        // status that pause and stop leave behind.
        gattCallback = new BluetoothGattCallback() {
            // Turns a BluetoothProfile state into a log label; any other integer is logged as its
            // number.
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

            private boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable, boolean isIndicate) throws InterruptedException {
                SdkLog(Log.DEBUG, Tag, "HealthThermometerService:setCharacteristicNotification");

                // Without an open GATT, the error goes to the bundle at once and to the delegate
                // via the main thread, and nothing is written.
                if (mConnectedGatt == null) {
                    if (mIBundle != null) {
                        mIBundle.onServiceError(mDevice, getType(), SAErrors.ERROR_GATT_NOT_INITIALIZED);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mIServiceDelegate != null) {
                                mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "setCharacteristicNotification", SAErrors.ERROR_GATT_NOT_INITIALIZED, null);
                            }
                        }
                    });
                    return false;
                }

                boolean success;


                // Both steps are needed. The local call only lets the stack pass changes on to
                // onCharacteristicChanged, while the descriptor write asks the device to send
                // them.
                mConnectedGatt.setCharacteristicNotification(characteristic, enable);

                // Picks the descriptor bytes: enable with isIndicate gives the indication value,
                // enable alone gives the notification value, and enable false gives the disable
                // value.
                byte[] enableNotification = enable ? (isIndicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                UUID uuidCharacteristic = characteristic.getUuid();
                SdkLog(Log.DEBUG, Tag, "setCharacteristicNotification: UUID: " + uuidCharacteristic.toString());

                List<BluetoothGattDescriptor> bluetoothGattDescriptors = characteristic.getDescriptors();

                // Writes to the first descriptor only and returns true once the write is issued;
                // the device's answer comes later in onDescriptorWrite. An empty or null
                // descriptor list gives false.
                if (bluetoothGattDescriptors == null || bluetoothGattDescriptors.size() == 0)
                    success = false;
                else {
                    BluetoothGattDescriptor descriptor = bluetoothGattDescriptors.get(0);
                    descriptor.setValue(enableNotification);
                    mConnectedGatt.writeDescriptor(descriptor);
                    success = true;
                }

                return success;
            }

            @Override
            public void onConnectionStateChange( BluetoothGatt gatt, final int status, final int newState) {

                SdkLog(Log.DEBUG, Tag, "onConnectionStateChange: " + status + " -> " + connectionState(newState) + ", API = " + Build.VERSION.SDK_INT);


                // A successful connect starts discovery, which continues in onServicesDiscovered.
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    // Discovery runs only from disconnected or paused; other states
                    // ignore the connect event.
                    if(mServiceStatus.compare(SERVICE_STATUS_DISCONNECTED) || mServiceStatus.compare(SERVICE_STATUS_PAUSED)){

                        SdkLog(Log.DEBUG, Tag, "Before Gatt discovery services");
                        gatt.discoverServices();
                    }


                } else if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED) {

                    // Below API 21 a clean disconnect that was not a pause is treated as lost:
                    // full stop, reset to uninitialized, then a fresh start and resume if
                    // auto-reconnect is on.
                    if((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) && (!mServiceStatus.compare(SERVICE_STATUS_PAUSED))){
                        // Disconnected is set first so the reconnect path's discovery is accepted by
                        // the check above.
                        mServiceStatus.set(SERVICE_STATUS_DISCONNECTED);
                        // The stop, reset and restart run inside one main-thread post, so start
                        // and resume see the uninitialized status set just before them.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pause();
                                stop();
                                mServiceStatus.set(SERVICE_STATUS_UNINITIALIZED);
                                if (mAutoReconnect) {
                                    try {
                                        SdkLog(Log.DEBUG, Tag, "Try to reconnect from error:" + status);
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

                    } else{
                        // This branch covers a clean disconnect on API 21 and up, or any clean
                        // disconnect while paused. The bundle hears onServiceStopped on the main
                        // thread, and the delegate also gets didServicePause when the status is
                        // paused.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(mIBundle!=null){
                                    try {
                                        mIBundle.onServiceStopped(mDevice,getType(),mHandler);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                        });
                        if(mServiceStatus.compare(SERVICE_STATUS_PAUSED)){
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
                    // Counted down on every clean disconnect, in both branches, releasing any
                    // thread that waits on this latch. The posted callbacks may still be pending
                    // at that point.
                    if(mCountDownLatch != null) mCountDownLatch.countDown();

                } else if (status != BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A failed disconnect closes the GATT on the main thread. With auto-reconnect
                    // on, it calls resume directly, without the stop and start that the pre-21
                    // clean path does.
                    mServiceStatus.set(SERVICE_STATUS_DISCONNECTED);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mConnectedGatt.close();
                            if (mAutoReconnect) {
                                SdkLog(Log.DEBUG, Tag,"Try to reconnect from error:" + status);
                                try {
                                    resume();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

                } else if(status == 0x85 && newState == BluetoothProfile.STATE_CONNECTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                    // Handled like a failed disconnect, but only below API 21. Status 0x85 while
                    // reported connected sets disconnected, closes the GATT and resumes if
                    // auto-reconnect is on.
                    mServiceStatus.set(SERVICE_STATUS_DISCONNECTED);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mConnectedGatt.close();
                            if (mAutoReconnect) {
                                SdkLog(Log.DEBUG, Tag, "Try to reconnect from error =" + status + " new status = " + newState + " API = " + Build.VERSION.SDK_INT);
                                try {
                                    resume();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
               }else if (status != BluetoothGatt.GATT_SUCCESS) {
                    try {
                        // Any other failing status (not a disconnect) is only logged through a thrown
                        // and immediately caught exception; the state is left unchanged.
                        throw new SAException.UnmanagedConnectionException(status, newState);
                    } catch (SAException.UnmanagedConnectionException e) {
                        e.printStackTrace();
                    }
                }

            }







            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, final int status) {
                    SdkLog(Log.DEBUG, Tag, "HealthThermometerService:onServicesDiscovered");

                    // Any discovery status other than success does nothing here: no error is
                    // reported and the worker thread is not started.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        BluetoothGattService service = mConnectedGatt.getService(UUID_HEALTH_THERMOMETER_SERVICE) ;
                        if (service != null) {
                            SdkLog(Log.INFO, Tag, "Service UUID found: " + service.getUuid().toString());

                            List<BluetoothGattCharacteristic> gattCharacteristics = service.getCharacteristics();
                            // Stops at the first matching characteristic that supports indicate or
                            // notify, and prefers indicate. A match with neither property is kept
                            // in mCharacteristicRX, but nothing is subscribed.
                            for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                                SdkLog(Log.DEBUG, Tag, "Characteristic UUID found: " + characteristic.getUuid().toString());

                                if(characteristic.getUuid().compareTo(UUID_HEALTH_THERMOMETER_SERVICE_CHARACTERISTIC) == 0)
                                {
                                    SdkLog(Log.INFO, Tag, "UUID_HEALTH_THERMOMETER_SERVICE_CHARACTERISTIC found");
                                    mCharacteristicRX = characteristic;

                                    if ((mCharacteristicRX.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                                        try {
                                            setCharacteristicNotification(mCharacteristicRX, true, true);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    }

                                    if ((mCharacteristicRX.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                        try {
                                            setCharacteristicNotification(mCharacteristicRX, true, false);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    }

                                }
                            }

                            // With no matching characteristic, the bundle gets the error
                            // synchronously and the delegate through the main thread. The status
                            // is not moved to connected here.
                            if (mCharacteristicRX == null) {

                                if(mIBundle != null){
                                    try {
                                        mIBundle.onServiceError(mDevice,getType(),SAErrors.ERROR_CHARACTERISTIC_NOT_FOUND);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mIServiceDelegate != null) {
                                            mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "onServicesDiscovered", SAErrors.ERROR_CHARACTERISTIC_NOT_FOUND, null);

                                        }
                                    }
                                });
                            } else {
                                // The bundle and delegate are told only when coming from
                                // connecting or paused; disconnected reports connect, paused
                                // reports resume.
                                if(mServiceStatus.compare(SERVICE_STATUS_DISCONNECTED) ||(mServiceStatus.compare(SERVICE_STATUS_PAUSED))) {
                                    if(mIBundle != null){
                                        try {
                                            // The bundle is told synchronously on this callback's
                                            // thread, before the delegate's connect or resume
                                            // callback is even posted.
                                            mIBundle.onServiceStarted(mDevice,getType(),mHandler);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    final boolean connecting = mServiceStatus.compare(SERVICE_STATUS_DISCONNECTED);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                           if(connecting) {
                                                SdkLog(Log.DEBUG, Tag, "Service discovered and connected");
                                                if (mIServiceDelegate != null) mIServiceDelegate.didServiceConnect(mDevice, getType());
                                            } else {
                                                if (mIServiceDelegate != null) mIServiceDelegate.didServiceResume(mDevice, getType());
                                                SdkLog(Log.DEBUG, Tag,"Service resumed");

                                            }
                                        }
                                    });

                                    // Set after posting; the runnable picks its callback from the
                                    // status taken before the post.
                                    mServiceStatus.set(SERVICE_STATUS_CONNECTED);
                                }
                            }
                        } else {
                            // The service itself is missing from the discovered GATT. This is
                            // reported as ERROR_SERVICE_NOT_FOUND to bundle and delegate, and the
                            // status is left unchanged.
                            SdkLog(Log.INFO, Tag, "Service not found for UUID: " + UUID_HEALTH_THERMOMETER_SERVICE.toString());
                            if(mIBundle != null){
                                try {
                                    mIBundle.onServiceError(mDevice,getType(),SAErrors.ERROR_SERVICE_NOT_FOUND);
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
                        // The worker thread is started only on first initialization and only when
                        // discovery reached connected.
                        if (firstInitialization && mServiceStatus.compare(SERVICE_STATUS_CONNECTED)) {
                            // Grants that the worker thread is initiated
                            // from this point
                            mThreadStart.start();
                        }

                    }

            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                // The RSSI is only logged and not passed on.
                SdkLog(Log.DEBUG, Tag, "Remote RSSI: " + rssi);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

                // Each indication or notification carries one measurement. Decoding also stores it
                // in temperature, which receiveTemperature then forwards, so the two calls must
                // stay in this order.
                SdkLog(Log.VERBOSE,Tag,"onCharacteristicChanged:   " + ToHexString(characteristic.getValue()));
                byte[] arr = characteristic.getValue();
                float temperatureCelsius;
                temperatureCelsius = convertTemperatureToCelsius(arr);
                // round here only formats the log line; the stored value was already rounded in
                // convertTemperatureToCelsius.
                SdkLog(Log.VERBOSE, Tag, "Temperature Measurement: " + round(temperatureCelsius, 2));
                // A null length is fine here because only the unexpected-length branch casts it.
                receiveTemperature(SAErrors.ERROR_SUCCESS,null);


            }


            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
            {
                super.onDescriptorWrite(gatt, descriptor, status);
                // Only logs the descriptor write result; a failed subscription is not reported to
                // the delegate or bundle.
                SdkLog(Log.VERBOSE, TAG, "onDescriptorWrite :" + ((status == BluetoothGatt.GATT_SUCCESS) ? "Sucess" : "false"));
            }

        };

        return gattCallback;
    }

    /**
     * Decodes a signed 24-bit mantissa from bytes 1..3 and a signed 8-bit exponent from byte 4,
     * giving mantissa times 10 to the exponent; byte 0 is not read. Example: bytes 1..4 = 72 01 00
     * FF give mantissa 0x000172 = 370 and exponent -1, so 37.0. The array needs at least five
     * bytes, or indexing throws.
     */
    public float convertTemperatureToCelsius(byte[] arr)
    {

        float temperatureCelsius;
        float mantissa;

        mantissa = byteArrayToMantissa(arr);
        // The 24-bit raw value fits exactly in a float, so the int cast loses nothing before bit
        // 23 is applied as the sign.
        mantissa = twos_complement((int)mantissa,24);

        float exponent;

        // The byte is masked to 0..255 first so that the sign comes only from twos_complement, not
        // from Java's signed byte.
        exponent = arr[4] & 0xFF;
        exponent = twos_complement((int)exponent,8);

        // Math.pow works in double. The product is narrowed to float and then rounded half-up to
        // two decimals before it is stored.
        temperatureCelsius = (float)(mantissa * Math.pow(10, exponent));

        temperatureCelsius = round(temperatureCelsius,2);
        this.temperature = temperatureCelsius;

        return temperatureCelsius;
    }

    /**
     * Assembles bytes 1..3 little-endian into an unsigned 24-bit value from 0 to 16777215; the
     * sign is applied later by twos_complement. Example: 72 01 00 gives 0x000172 = 370.
     */
    public static float byteArrayToMantissa(byte[] arr)
    {
        float mantissa;
        mantissa = (arr[3] & 0xFF) << 16 | (arr[2] & 0xFF) << 8 | (arr[1] & 0xFF);

        return mantissa;

    }

    /**
     * Reads the low num_bits of input_value as signed: the top bit counts as minus 2^(num_bits-1)
     * and the rest are added. With 8 bits, 255 gives -128 + 127 = -1, while 127 stays 127. Bits
     * above num_bits keep positive weight, so inputs must already fit in num_bits.
     */
    public static int twos_complement(int input_value, int num_bits) {
        int num = (int) Math.pow(2, num_bits - 1);

        int returnNum = (num & input_value) * -1;
        returnNum = returnNum + (input_value & (~num));
        return returnNum;
    }

    /**
     * Goes through Float.toString so that rounding acts on the short decimal form rather than the
     * binary expansion, then rounds half-up; 36.455 gives 36.46. The result goes back to the
     * nearest float. NaN or infinity makes the BigDecimal constructor throw NumberFormatException.
     */
    public static float round(float d, int decimalPlace) {
        BigDecimal bd = new BigDecimal(Float.toString(d));
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }

    /**
     * Returns the last stored reading, or 0 before any measurement; rounding again leaves an
     * already rounded value as it is.
     */
    public float getTemperature()
    {

        return round(temperature,2);
    }



}
