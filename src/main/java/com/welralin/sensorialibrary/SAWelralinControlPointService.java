/*
 * Sends commands to a BLE control point and turns the replies into return values and delegate
 * callbacks. Bytes are written to the TX characteristic. Write confirmations and RX notifications
 * reach every registered command object through the GATT callback at the end. Reads and one-shot
 * commands run on the caller's thread: register a command, write it, ask it for its result,
 * unregister it, then post callbacks through mHandler. Setting changes are checked, wrapped in
 * holder objects and put on mwcQueue. There a single writer thread, started once discovery finds
 * both characteristics, runs them in order until it takes a Boolean stop marker.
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
import android.util.Log;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static java.nio.ByteOrder.BIG_ENDIAN;

/**
 * Real class containing all the operations for Welralin core control point service<br/>
 */

public class SAWelralinControlPointService extends SAService implements Serializable {

    //Control point service UUID
    private final UUID UUID_WELRALIN_CORE_CONTROL_POINT_SERVICE = UUID.fromString("1cac0001-656e-696c-4b5f-5f6e6167654e");
    //Control point characteristic UUID RX
    private final UUID UUID_WELRALIN_CORE_CONTROL_POINT_RX_CHARACTERISTIC = UUID.fromString("1CAC0002-656E-696C-4B5F-5F6E6167654E");
    //Control point characteristic UUID TX
    private final UUID UUID_WELRALIN_CORE_CONTROL_POINT_TX_CHARACTERISTIC = UUID.fromString("1CAC0003-656E-696C-4B5F-5F6E6167654E");
    //Nordic DFU service UUID
    private final UUID UUID_NORDIC_DFU_SERVICE = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");


    //SD version, 5 if the Nordic DFU service is present, otherwise 3
    private int mSDVersion = 0x00;
    ///////////////////////////////////////////////////////////////////
    //CALLBACK OBJECTS
    ///////////////////////////////////////////////////////////////////
    private SAServiceControlPointInterface mIServiceControlPointInterface = null;

    /**
     * Characteristic that every command is written to. It is set in onServicesDiscovered and
     * dereferenced by WriteControlPoint, so no command can be sent before discovery has found it.
     */
    private BluetoothGattCharacteristic mCharacteristicTX = null;
    /**
     * Characteristic whose notifications carry the replies. During discovery, notifications are
     * switched on for it when it advertises the notify property.
     */
    private BluetoothGattCharacteristic mCharacteristicRX = null;

    /**
     * Hand-off between the public setters and the writer thread. The queue is unbounded, so put
     * never waits for space and fails only when the calling thread is interrupted. Items are
     * holder objects of the private classes below, or ConfigurationStorage, ChannelSettings,
     * SmokeTestPayload, or Boolean true as the stop marker. Items queued before the writer starts
     * wait in order.
     */
    private LinkedBlockingQueue<Object> mwcQueue = new LinkedBlockingQueue<>();

    /**
     * Every delegate callback in this class goes through here. It posts to mHandler, so the
     * callback runs later on that handler's looper, not inside the method that requested it. The
     * method that posts it may already have returned its own value by then.
     */
    @Override
    protected void runOnUiThread(Runnable action) {
        mHandler.post(action);
    }

    /**
     * Private, so other classes can only construct this service with a device mac.
     */
    private SAWelralinControlPointService() { }

    /**
     * Constructor.
     * Set the control point service name and UUID.
     *
     * @param deviceMac device mac to identify the physical module
     */
    //constructors
    public SAWelralinControlPointService(String deviceMac) {
        // The base class receives the mac first; the name and service UUID below are then set on
        // the inherited fields.
        super(deviceMac);
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "SAWelralinControlPointService:ctor");

        mServiceName = "Welralin Core Control Point Service";
        this.uuidService = UUID_WELRALIN_CORE_CONTROL_POINT_SERVICE;
    }

    /**
     * Same as the one-argument constructor, but also hands the bundle queue to the base class.
     */
    public SAWelralinControlPointService(String deviceMac, BlockingQueue<SABundleObject> saBundle) {
        super(deviceMac, saBundle);
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "SAWelralinControlPointService:ctor");

        mServiceName = "Welralin Core Control Point Service";
        this.uuidService = UUID_WELRALIN_CORE_CONTROL_POINT_SERVICE;
    }

    /**
     * Passed as the service type in every delegate and bundle callback of this class.
     */
    @Override
    public Service getType() {
        return Service.WELRALIN_CONTROL_POINT_SERVICE;
    }

    ///////////////////////////////////////////////////////////////////
    //SERVICE INTERFACE METHODS
    ///////////////////////////////////////////////////////////////////

    /**
     * Starts the service and allows the service to get callbacks.<br/>
     * @param delegate User class, should implement both {@link SAServiceInterface} and
     *                              {@link SAServiceControlPointInterface}
     * @param context Application context
     */
    @Override
    public void start(SAServiceInterface delegate, Context context) throws InterruptedException {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "SAWelralinControlPointService:start");

        // An InterruptedException from the base start is printed and swallowed. This method then
        // goes on to create the handler and never rethrows it, despite its throws clause.
        try {
            super.start(delegate, context);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A new Handler replaces mHandler on every start and is bound to the calling thread's
        // Looper. That thread must have one, or the Handler constructor throws. All later
        // runOnUiThread posts run there.
        mHandler = new Handler();

        //Check for relaxed constraint
        if (SAServiceControlPointInterface.class.isAssignableFrom(delegate.getClass())) {
            // Control point callbacks (settings set, LED, haptic, calibration, configuration) go
            // only through this reference. While it is null, the null checks below skip them, and
            // errors still go to mIServiceDelegate.
            mIServiceControlPointInterface = (SAServiceControlPointInterface) delegate;
        } else {
            // The delegate stays in use as a plain service delegate. A warning is logged and one
            // error is posted, but start still completes normally.
            WelralinSdk.SdkLog(Log.WARN, Tag, String.format(
                    "Delegate %s should also implement SAServiceControlPointInterface, callbacks will not be called", delegate.toString()));
            runOnUiThread(() -> delegate.didServiceError(mDevice, getType(), mServiceName, "start", SAErrors.ERROR_NULL_OR_NOT_IMPLEMENTED_SERVICE_INTERFACE, "delegate must also implement SAServiceControlPointInterface for full functionality"));
        }
    }

    /**
     * {@link SAService#setOptionalWriter(boolean)} override
     */
    @Override
    protected void setOptionalWriter(boolean force) {
        // Builds a writer and its Thread without starting it; onServicesDiscovered starts the
        // thread later. With force false, an existing writer is kept, so a repeated call changes
        // nothing.
        if ((mWriter == null) || (force) ) {
            mWriter = getTheWriter();
            mThreadWriter = new Thread(mWriter);
        }
    }

    /**
     * {@link SAService#deleteOptionalWriter()} override
     */
    @Override
    protected void deleteOptionalWriter() {
        // Teardown only runs when connected, the state set after the writer thread was started in
        // onServicesDiscovered.
        if (mServiceStatus.compare(SERVICE_STATUS_CONNECTED)) {
            // isWriterStarted is set by the writer thread itself when run begins, so a writer
            // whose thread has not begun running is left in place here.
            if (isWriterStarted) {
                WelralinSdk.SdkLog(Log.DEBUG, Tag, "Multi-write command writer is started >> terminate");
                // terminate queues Boolean true behind any pending requests, and interrupt wakes
                // the thread if it is blocked in take. Whichever arrives first ends the loop, and
                // the interrupt path removes the leftover marker.
                mWriter.terminate();
                try {
                    WelralinSdk.SdkLog(Log.DEBUG, Tag, "Before join");
                    mThreadWriter.interrupt();
                    WelralinSdk.SdkLog(Log.DEBUG, Tag, "Thread terminated");
                    // With both references cleared, the next setOptionalWriter call builds a fresh
                    // writer even without force.
                    mWriter = null;
                    mThreadWriter = null;
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Resumes the service.
     */
    @Override
    public void resume() throws InterruptedException {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "SAWelralinControlPointService:resume");

        super.resume();
    }

    /**
     * Pauses the service.
     */
    @Override
    public void pause() {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "SAWelralinControlPointService:pause");

        super.pause();
    }

    /**
     * Stops the service.
     */
    @Override
    public void stop() {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "SAWelralinControlPointService:stop");

        super.stop();
    }

    /**
     * Does nothing; the writer and GATT objects are not touched here.
     */
    @Override
    public void dispose() {

    }

    ///////////////////////////////////////////////////////////////////
    //COMMAND METHODS
    ///////////////////////////////////////////////////////////////////

    /**
     * Read the sensor control point service protocol version<br/>
     *
     * @return The protocol version if the operation was immediately successful, otherwise null
     */
    public Integer readProtocolVersion(){
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "readProtocolVersion");
        Integer response = null;

        // Synchronous pattern shared by the reads and one-shot commands: build the command,
        // register it, write its bytes, then ask it for the result. The command derives that
        // result from the confirmations and notifications the GATT callbacks hand to registered
        // commands.
        SAReadProtocolVersion command = new SAReadProtocolVersion();
        addListener(command);
        // A false WriteControlPoint means the GATT write was not started. The command is then
        // never asked for a result, and the error posted is ERROR_CANNOT_WRITE_CONTROL_POINT.
        if (WriteControlPoint(command.getCommand())) {
            // A null result means the exchange failed. The command's last error is forwarded, and
            // null is also what the caller gets back.
            if ((response = command.readInteger()) == null)
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readProtocolVersion", command.getLastError(), null);
                });
        }
        else
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readProtocolVersion", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
        // Unregistered on every path, so no later confirmation or notification reaches this
        // command.
        removeListener(command);
        return response;
    }

    public SystemStatus readSystemStatus(){
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "readSystemStatus");
        // Four-byte buffer for the first four reply bytes. The reply must carry at least four
        // bytes, or put throws IndexOutOfBoundsException.
        ByteBuffer payload = ByteBuffer.allocate(4);
        byte[] response = null;
        SystemStatus systemStatus = null;

        SAReadSystemStatus command = new SAReadSystemStatus();
        addListener(command);
        if (WriteControlPoint(command.getCommand())) {
            if ((response = command.readData()) == null)
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readSystemStatus", command.getLastError(), null);
                });
            else {
                // Rewinds to index 0 so the four bytes land at indices 0 to 3; array() then
                // returns the whole backing array.
                payload.position(0);
                payload.put(response, 0, 4);
                WelralinSdk.SdkLog(Log.INFO, Tag, "Payload=" + ToHexString(payload.array()));
                // SystemStatus is built from the backing array, which holds exactly the four
                // copied bytes.
                systemStatus = new SystemStatus(payload.array());
            }
        }
        else
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readSystemStatus", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
        removeListener(command);
        return systemStatus;
    }

    public SAChargingState getChargingState(){
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "getChargingState");
        byte[] response = null;

        // Sends the same system status command as readSystemStatus, but decodes only two bits of
        // the first reply byte.
        SAReadSystemStatus command = new SAReadSystemStatus();
        addListener(command);
        if (WriteControlPoint(command.getCommand())) {
            if ((response = command.readData()) == null)
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "isChargingState", command.getLastError(), null);
                });
        }
        else
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "isChargingState", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
        removeListener(command);
        // Any failure, whether of the write or the read, becomes ERROR here, after the matching
        // error callback has been posted.
        if (response == null)
            return SAChargingState.ERROR;

        // Bit 0 gives value 1 and bit 2, shifted down, gives value 2, so their OR is a two-bit
        // code. For a first byte of 0x05 it is 1 | 2 = 3, for 0x04 it is 0 | 2 = 2, and for 0x01
        // it is 1.
        byte isCharging = (byte) (response[0] & 1);
        byte isChargingCompleted = (byte) ((response[0] & 4) >> 1);
        byte chargingState = (byte) (isCharging | isChargingCompleted);

        // Code 0 means not charging and 1 charging. Codes 2 and 3 both mean completed, so the
        // completed bit wins whenever it is set.
        switch (chargingState)
        {
            case 0: return SAChargingState.NOT_CHARGING;
            case 1: return SAChargingState.CHARGING;
            case 2:
            case 3: return SAChargingState.CHARGING_COMPLETED;
            default: return SAChargingState.ERROR;
        }
    }

    public boolean loadSystemWideDefaultSettings(){
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "loadSystemWideDefaultSettings");
        boolean returnCode = true;

        // No success callback here: the boolean result is the only sign that both the write and
        // the command's upload step succeeded.
        SALoadDefaultSettings command = new SALoadDefaultSettings();
        addListener(command);
        if (WriteControlPoint(command.getCommand())) {
            if (!command.upload()) {
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "loadSystemWideDefaultSettings", command.getLastError(), null);
                });
                // Both failure paths post an error and return false; true remains only when the
                // write and upload both succeed.
                returnCode = false;
            }
        }
        else {
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "loadSystemWideDefaultSettings", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
            returnCode = false;
        }
        removeListener(command);
        return returnCode;
    }

    public boolean resetPowerCycleSystem(){
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "resetPowerCycleSystem");
        boolean retCode = true;

        SAResetPowerCycleSystem command = new SAResetPowerCycleSystem();
        addListener(command);
        // Unlike the other commands, the command object is never asked for a reply, so a started
        // write counts as success.
        if (!WriteControlPoint(command.getCommand())) {
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "resetPowerCycleSystem", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
            retCode = false;
        }
        else {
            // After a started write the service pauses and stops itself on the calling thread,
            // then posts didServiceReset. The listener is removed only after that.
            pause();
            stop();
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceReset(mDevice, getType());
            });
        }
        removeListener(command);
        return retCode;
    }

    public Short readFastAdvertisingTimeout() {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "SAWelralinControlPointService:readFastAdvertisingTimeout");
        Short retval = null;

        // The command reads both advertising timeouts but only the fast one is returned.
        // readSlowAdvertisingTimeout sends the same command again to get the other, so reading
        // both takes two exchanges.
        SAReadAdvertisingTimeout command = new SAReadAdvertisingTimeout();
        addListener(command);
        if (WriteControlPoint(command.getCommand())) {
            if ((retval = command.readFastTimeout()) == null)
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readFastAdvertisingTimeout", command.getLastError(), null);
                });
        }
        else
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readFastAdvertisingTimeout", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
        removeListener(command);
        return retval;
    }

    public Short readSlowAdvertisingTimeout() {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "SAWelralinControlPointService:readSlowAdvertisingTimeout");
        Short retval = null;

        // Same exchange as readFastAdvertisingTimeout; only the value taken from the command
        // differs.
        SAReadAdvertisingTimeout command = new SAReadAdvertisingTimeout();
        addListener(command);
        if (WriteControlPoint(command.getCommand())) {
            if ((retval = command.readSlowTimeout()) == null)
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readSlowAdvertisingTimeout", command.getLastError(), null);
                });
        }
        else
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readSlowAdvertisingTimeout", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
        removeListener(command);
        return retval;
    }

    /**
     * Queue holder for writeAdvertisingTimeout. The writer thread unpacks it into
     * writeAdvertisingTimeoutEx with the already clamped values.
     */
    private class AdvertisingTimeout {
        short fastTimeout;
        short slowTimeout;

        AdvertisingTimeout(short fastTimeout, short slowTimeout) {
            this.fastTimeout = fastTimeout;
            this.slowTimeout = slowTimeout;
        }
    }

    public boolean writeAdvertisingTimeout(short fastTimeout, short slowTimeout){
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "SAWelralinControlPointService:writeAdvertisingTimeout");

        // Each timeout is clamped, not rejected. 0 passes unchanged, 1 to 9 and any negative value
        // become 10, and anything above 1800 becomes 1800. For example (5, 2000) is queued as (10,
        // 1800), with two error callbacks posted.
        if (fastTimeout < 10 && fastTimeout != 0) {
            runOnUiThread(() -> mIServiceDelegate.didServiceError(mDevice,getType(), mServiceName, "writeAdvertisingTimeout", SAErrors.ERROR_INVALID_TIMEOUT_RANGE, "Timeout < 10 sec. Assuming value of 10 sec."));
            fastTimeout = 10;
        }

        if (fastTimeout > 1800) {
            runOnUiThread(() -> mIServiceDelegate.didServiceError(mDevice,getType(), mServiceName, "writeAdvertisingTimeout", SAErrors.ERROR_INVALID_TIMEOUT_RANGE, "Timeout > 1800 sec. Assuming value of 1800 sec."));
            fastTimeout = 1800;
        }

        if (slowTimeout < 10 && slowTimeout != 0) {
            runOnUiThread(() -> mIServiceDelegate.didServiceError(mDevice,getType(), mServiceName, "writeAdvertisingTimeout", SAErrors.ERROR_INVALID_TIMEOUT_RANGE, "Timeout < 10 sec. Assuming value of 10 sec."));
            slowTimeout = 10;
        }

        if (slowTimeout > 1800) {
            runOnUiThread(() -> mIServiceDelegate.didServiceError(mDevice,getType(), mServiceName, "writeAdvertisingTimeout", SAErrors.ERROR_INVALID_TIMEOUT_RANGE, "Timeout > 1800 sec. Assuming value of 1800 sec."));
            slowTimeout = 1800;
        }

        // Queued for the writer thread. True means queued, not written; the outcome arrives later
        // as didServiceTimeoutSet or an error.
        AdvertisingTimeout advertisingTimeout = new AdvertisingTimeout(fastTimeout, slowTimeout);
        try {
            mwcQueue.put(advertisingTimeout);

            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private void writeAdvertisingTimeoutEx(short fastTimeout, short slowTimeout)
    {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "writeAdvertisingTimeoutEx");

        // Four bytes, each timeout high byte first. (10, 1800) is 0x000A and 0x0708, so the
        // payload is 00 0A 07 08. The bytes are placed by index and masked, so the buffer's byte
        // order does not affect them.
        ByteBuffer payload = ByteBuffer.allocate(4).order(BIG_ENDIAN);
        payload.put(0, (byte) ((fastTimeout >> 8) & 0xFF));
        payload.put(1, (byte) (fastTimeout & 0xFF));
        payload.put(2, (byte) ((slowTimeout >> 8) & 0xFF));
        payload.put(3, (byte) (slowTimeout & 0xFF));
        WelralinSdk.SdkLog(Log.INFO, Tag, ToHexString(payload.array()));

        SAWriteAdvertisingTimeout command = new SAWriteAdvertisingTimeout(payload.array());
        addListener(command);
        // Runs on the writer thread. Success goes to the control point delegate with the values
        // that were sent; failures go to the service delegate.
        if (WriteControlPoint(command.getCommand()))
            if (!command.writeTimeout())
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "writeAdvertisingTimeoutEx", command.getLastError(), null);
                });
            else
                runOnUiThread(() -> {
                    if (mIServiceControlPointInterface != null)
                        mIServiceControlPointInterface.didServiceTimeoutSet(mDevice, getType(), fastTimeout, slowTimeout);
                });
        else
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "writeAdvertisingTimeoutEx", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
        removeListener(command);
    }

    /**
     * Queue holder for the three wake-up values; the writer passes them to
     * writeWakeUpDrivingSourcesEx in the same order.
     */
    private class WakeUpDrivingSources {
        byte tap;
        byte shake;
        byte tilt;

        WakeUpDrivingSources(byte tap, byte shake, byte tilt) {
            this.tap = tap;
            this.shake = shake;
            this.tilt = tilt;
        }
    }

    public boolean writeWakeUpDrivingSources(byte tap, byte shake, byte tilt){
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "SAWelralinControlPointService:writeWakeUpDrivingSources");

        // Each of the three values must be 0 to 31. The first one out of range posts an error and
        // returns false before anything is queued, so a partial update is never sent.
        if (tap < 0 || tap > 31){
            runOnUiThread(() -> mIServiceDelegate.didServiceError(mDevice,getType(), mServiceName, "writeWakeUpDrivingSources", SAErrors.ERROR_SENSITIVITY_OUT_OF_RANGE, null));
            return false;
        }

        if (shake < 0 || shake > 31){
            runOnUiThread(() -> mIServiceDelegate.didServiceError(mDevice,getType(), mServiceName, "writeWakeUpDrivingSources", SAErrors.ERROR_SENSITIVITY_OUT_OF_RANGE, null));
            return false;
        }

        if (tilt < 0 || tilt > 31){
            runOnUiThread(() -> mIServiceDelegate.didServiceError(mDevice,getType(), mServiceName, "writeWakeUpDrivingSources", SAErrors.ERROR_SENSITIVITY_OUT_OF_RANGE, null));
            return false;
        }

        // True means queued; the device's answer comes later through
        // didServiceAutoWakeUpModeSourcesSet or an error.
        WakeUpDrivingSources wakeUpDrivingSources = new WakeUpDrivingSources(tap, shake, tilt);
        try {
            mwcQueue.put(wakeUpDrivingSources);

            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private void writeWakeUpDrivingSourcesEx(byte tap, byte shake, byte tilt)
    {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "writeWakeUpDrivingSourcesEx");

        // Five bytes: a leading 0x04, then tap, shake and tilt, then a trailing 0x00. For (3, 5,
        // 31) the payload is 04 03 05 1F 00.
        ByteBuffer payload = ByteBuffer.allocate(5).order(BIG_ENDIAN);
        payload.put(0, (byte) 0x04);
        payload.put(1, tap);
        payload.put(2, shake);
        payload.put(3, tilt);
        payload.put(4, (byte) 0x00);

        WelralinSdk.SdkLog(Log.INFO, Tag, ToHexString(payload.array()));

        SAAutoWakeUpMode command = new SAAutoWakeUpMode(payload.array());
        addListener(command);
        // Success reports the three values as sent; a failed command step or a write that never
        // started each post their own error.
        if (WriteControlPoint(command.getCommand()))
            if (!command.enableWakeUpDrivingSources())
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "writeWakeUpDrivingSourcesEx", command.getLastError(), null);
                });
            else
                runOnUiThread(() -> {
                    if (mIServiceControlPointInterface != null)
                        mIServiceControlPointInterface.didServiceAutoWakeUpModeSourcesSet(mDevice, getType(), tap, shake, tilt);
                });
        else
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "writeWakeUpDrivingSourcesEx", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
        removeListener(command);
    }

    public boolean pauseLED(){
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "pauseLED");
        boolean retCode = true;

        // Synchronous, like the reads. Success posts didPauseLED with true, and the boolean result
        // matches the callbacks.
        SAPauseLED command = new SAPauseLED();
        addListener(command);
        if (WriteControlPoint(command.getCommand())) {
            if (!command.pauseLED()) {
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "pauseLED", command.getLastError(), null);
                });
                retCode = false;
            }
            else
                runOnUiThread(() -> {
                    if (mIServiceControlPointInterface != null)
                        mIServiceControlPointInterface.didPauseLED(mDevice, getType(), true);
                });
        }
        else {
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "pauseLED", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
            retCode = false;
        }
        removeListener(command);
        return retCode;
    }

    public boolean resumeLED(){
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "resumeLED");
        boolean retCode = true;

        // Same shape as pauseLED; success is reported through the same didPauseLED callback, with
        // false.
        SAResumeLED command = new SAResumeLED();
        addListener(command);
        if (WriteControlPoint(command.getCommand())) {
            if (!command.resumeLED()) {
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "resumeLED", command.getLastError(), null);
                });
                retCode = false;
            }
            else
                runOnUiThread(() -> {
                    if (mIServiceControlPointInterface != null)
                        mIServiceControlPointInterface.didPauseLED(mDevice, getType(), false);
                });
        }
        else {
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "resumeLED", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
            retCode = false;
        }
        removeListener(command);
        return retCode;
    }

    public boolean driveLED(String color, byte blinkCount, byte onTime, byte offTime, byte reset){
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "driveLED");

        byte colorToBlink = 0;

        // Maps a colour name to a code from 1 to 7. Matching is exact and case-sensitive, so "Red"
        // or any unknown name falls back to 7, the same as "white". color must not be null, since
        // a switch on a null String throws NullPointerException.
        switch(color)
        {
            case "red":
                colorToBlink = 1;
                break;
            case "green":
                colorToBlink = 2;
                break;
            case "yellow":
                colorToBlink = 3;
                break;
            case "blue":
                colorToBlink = 4;
                break;
            case "purple":
                colorToBlink = 5;
                break;
            case "teal":
                colorToBlink = 6;
                break;
            case "white":
                colorToBlink = 7;
                break;
            default:
                colorToBlink = 7;
                break;
        }

        boolean retCode = true;

        // The colour code is followed by the four bytes as given, with no range checks.
        // driveLED("blue", 3, 10, 10, 0) hands the command the data 04 03 0A 0A 00.
        SADriveLED command = new SADriveLED(new byte[]{colorToBlink, blinkCount, onTime, offTime, reset});
        addListener(command);
        if (WriteControlPoint(command.getCommand())) {
            if (!command.driveLED()) {
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "driveLED", command.getLastError(), null);
                });
                retCode = false;
            }
            else
                runOnUiThread(() -> {
                    if (mIServiceControlPointInterface != null)
                        mIServiceControlPointInterface.didPauseLED(mDevice, getType(), true);
                });
        }
        else {
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "driveLED", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
            retCode = false;
        }
        removeListener(command);
        return retCode;
    }

    public Short readAccelerometerSamplingRate() {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "readAccelerometerSamplingRate");
        Short retval = null;

        // A null return covers both a failed write and a failed read; only the error code in the
        // callback tells them apart.
        SAReadAccelerometerSamplingRate command = new SAReadAccelerometerSamplingRate();
        addListener(command);
        if (WriteControlPoint(command.getCommand())) {
            if ((retval = command.readSamplingRate()) == null)
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readAccelerometerSamplingRate", command.getLastError(), null);
                });
        }
        else
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readAccelerometerSamplingRate", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
        removeListener(command);
        return retval;
    }

    /**
     * Queue holder for an accelerometer rate; the writer passes it to
     * writeAccelerometerSamplingRateEx.
     */
    private class AccelerometerSamplingRate {

        short samplingRate;

        AccelerometerSamplingRate(short samplingRate) {
            this.samplingRate = samplingRate;
        }
    }

    public boolean writeAccelerometerSamplingRate(short samplingRate){
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "writeAccelorometerSamplingRate");

        // Only the bounds 13 and 1660 are checked, both inclusive, so a value between them such as
        // 100 is queued unchanged.
        if (samplingRate > 1660 || samplingRate < 13){
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "writeAccelerometerSamplingRate", SAErrors.ERROR_INVALID_SAMPLING_RATE_VALUES, "Possible values for Accelerometer are: 13 Hz, 26 Hz, 52 Hz, 104 Hz, 208 Hz, 416 Hz, 833 Hz, 1660 Hz");
            });
            return false;
        }

        // True means queued; didServiceAccelerometerSamplingRateSet or an error follows from the
        // writer thread.
        AccelerometerSamplingRate accelorometerSamplingRate = new AccelerometerSamplingRate(samplingRate);
        try {
            mwcQueue.put(accelorometerSamplingRate);

            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private void writeAccelerometerSamplingRateEx(short samplingRate)
    {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "writeAccelerometerSamplingRateEx");

        // With BIG_ENDIAN, putShort writes the high byte first: 1660 is 0x067C, sent as 06 7C, and
        // 13 is sent as 00 0D.
        ByteBuffer payload = ByteBuffer.allocate(2).order(BIG_ENDIAN);
        payload.putShort(0, samplingRate);

        WelralinSdk.SdkLog(Log.INFO, Tag, ToHexString(payload.array()));

        SAWriteAccelerometerSamplingRate command = new SAWriteAccelerometerSamplingRate(payload.array());
        addListener(command);
        if (WriteControlPoint(command.getCommand()))
            if (!command.writeSamplingRate())
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "writeAccelerometerSamplingRateEx", command.getLastError(), null);
                });
            else
                runOnUiThread(() -> {
                    if (mIServiceControlPointInterface != null)
                        mIServiceControlPointInterface.didServiceAccelerometerSamplingRateSet(mDevice, getType(), samplingRate);
                });
        else
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "writeAccelerometerSamplingRateEx", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
        removeListener(command);
    }

    public Short readAccelerometerSamplingRange() {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "readAccelerometerSamplingRange");
        Short retval = null;

        // Same synchronous shape as readAccelerometerSamplingRate; null means the write or the
        // read failed.
        SAReadAccelerometerSamplingRange command = new SAReadAccelerometerSamplingRange();
        addListener(command);
        if (WriteControlPoint(command.getCommand())) {
            if ((retval = command.readSamplingRange()) == null)
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readAccelerometerSamplingRange", command.getLastError(), null);
                });
        }
        else
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readAccelerometerSamplingRange", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
        removeListener(command);
        return retval;
    }

    /**
     * Queue holder for an accelerometer range; the writer passes it to
     * writeAccelerometerSamplingRangeEx.
     */
    private class AccelerometerSamplingRange {

        short samplingRange;

        AccelerometerSamplingRange(short samplingRange) {
            this.samplingRange = samplingRange;
        }
    }

    public boolean writeAccelerometerSamplingRange(short samplingRange){
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "SAWelralinControlPointService:writeAccelerometerSamplingRange");

        // Inclusive bounds 2 to 16; any value between, such as 3, is queued unchanged.
        if (samplingRange > 16 || samplingRange < 2){
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "writeAccelerometerSamplingRange", SAErrors.ERROR_INVALID_SAMPLING_RANGE_VALUES, "Possible values for Accelerometer are: 2 g, 4 g, 8 g, 16 g");
            });
            return false;
        }

        AccelerometerSamplingRange acceloremeterSamplingRange = new AccelerometerSamplingRange(samplingRange);
        try {
            mwcQueue.put(acceloremeterSamplingRange);

            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private void writeAccelerometerSamplingRangeEx(short samplingRange)
    {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "SAWelralinControlPointService:writeAccelerometerSamplingRangeEx");

        // Two bytes, high byte first: 16 is sent as 00 10.
        ByteBuffer payload = ByteBuffer.allocate(2).order(BIG_ENDIAN);
        payload.putShort(0, samplingRange);

        WelralinSdk.SdkLog(Log.INFO, Tag, ToHexString(payload.array()));

        SAWriteAccelerometerSamplingRange command = new SAWriteAccelerometerSamplingRange(payload.array());
        addListener(command);
        if (WriteControlPoint(command.getCommand())) {
            if (!command.writeSamplingRange())
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "writeAccelerometerSamplingRangeEx", command.getLastError(), null);
                });
            else
                runOnUiThread(() -> {
                    if (mIServiceControlPointInterface != null)
                        mIServiceControlPointInterface.didServiceAccelerometerSamplingRangeSet(mDevice, getType(), samplingRange);
                });
        }
        else
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "writeAccelerometerSamplingRangeEx", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
        removeListener(command);
    }

    public boolean restoreAccelerometerDefaults(){
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "restoreAccelerometerDefaults");
        boolean retCode = true;

        // Same shape as loadSystemWideDefaultSettings: upload decides success, and no success
        // callback is posted.
        SARestoreAccelerometerDefaults command = new SARestoreAccelerometerDefaults();
        addListener(command);
        if (WriteControlPoint(command.getCommand())) {
            if (!command.upload()) {
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "restoreAccelerometerDefaults", command.getLastError(), null);
                });
                retCode = false;
            }
        }
        else {
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "restoreAccelerometerDefaults", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
            retCode = false;
        }
        removeListener(command);
        return retCode;
    }

    public Short readGyroscopeSamplingRate() {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "readGyroscopeSamplingRate");
        Short retval = null;

        // Same synchronous shape as the accelerometer reads, with its own command object.
        SAReadGyroscopeSamplingRate command = new SAReadGyroscopeSamplingRate();
        addListener(command);
        if (WriteControlPoint(command.getCommand())) {
            if ((retval = command.readSamplingRate()) == null)
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readGyroscopeSamplingRate", command.getLastError(), null);
                });
        }
        else
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readGyroscopeSamplingRate", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
        removeListener(command);
        return retval;
    }

    /**
     * Queue holder for a gyroscope rate; the writer passes it to writeGyroscopeSamplingRateEx.
     */
    private class GyroscopeSamplingRate {

        short samplingRate;

        GyroscopeSamplingRate(short samplingRate) {
            this.samplingRate = samplingRate;
        }
    }

    public boolean writeGyroscopeSamplingRate(short samplingRate){
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "SAWelralinControlPointService:writeGyroscopeSamplingRate");

        // Same inclusive 13 to 1660 bounds as the accelerometer rate; values between them are
        // queued unchanged.
        if (samplingRate > 1660 || samplingRate < 13){
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "writeGyroscopeSamplingRate", SAErrors.ERROR_INVALID_SAMPLING_RATE_VALUES, "Possible values for Gyroscope are: 13 Hz, 26 Hz, 52 Hz, 104 Hz, 208 Hz, 416 Hz, 833 Hz, 1660 Hz");
            });
            return false;
        }

        GyroscopeSamplingRate gyroscopeSamplingRate = new GyroscopeSamplingRate(samplingRate);
        try {
            mwcQueue.put(gyroscopeSamplingRate);

            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private void writeGyroscopeSamplingRateEx(short samplingRate)
    {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "writeGyroscopeSamplingRateEx");

        ByteBuffer payload = ByteBuffer.allocate(2).order(BIG_ENDIAN);
        payload.putShort(0, samplingRate);

        WelralinSdk.SdkLog(Log.INFO, Tag, ToHexString(payload.array()));

        SAWriteGyroscopeSamplingRate command = new SAWriteGyroscopeSamplingRate(payload.array());
        addListener(command);
        // The first else binds to the inner if and the second to the outer one, whatever the
        // indentation. So a failed writeSamplingRate posts an error, a successful one posts the
        // rate, and a write that never started posts ERROR_CANNOT_WRITE_CONTROL_POINT.
        if (WriteControlPoint(command.getCommand()))
            if (!command.writeSamplingRate())
                runOnUiThread(() ->{
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "writeGyroscopeSamplingRateEx", command.getLastError(), null);
                });
        else
            runOnUiThread(() -> {
                if (mIServiceControlPointInterface != null)
                    mIServiceControlPointInterface.didServiceGyroscopeSamplingRateSet(mDevice, getType(), samplingRate);
            });
        else
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "writeGyroscopeSamplingRateEx", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
        removeListener(command);
    }

    public Short readGyroscopeSamplingRange() {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "readGyroscopeSamplingRange");
        Short retval = null;

        // Reads the gyroscope range synchronously; null means the write or the read failed.
        SAReadGyroscopeSamplingRange command = new SAReadGyroscopeSamplingRange();
        addListener(command);
        if (WriteControlPoint(command.getCommand())) {
            if ((retval = command.readSamplingRange()) == null)
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readGyroscopeSamplingRange", command.getLastError(), null);
                });
        }
        else
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readGyroscopeSamplingRange", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
        removeListener(command);
        return retval;
    }

    /**
     * Queue holder for a gyroscope range; the writer passes it to writeGyroscopeSamplingRangeEx.
     */
    private class GyroscopeSamplingRange {

        short samplingRange;

        GyroscopeSamplingRange(short samplingRange) {
            this.samplingRange = samplingRange;
        }
    }

    public boolean writeGyroscopeSamplingRange(short samplingRange){
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "writeGyroscopeSamplingRange");

        // Inclusive bounds 245 to 2000. 2000 is 0x07D0 and is later sent as 07 D0.
        if (samplingRange > 2000 || samplingRange < 245){
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "writeGyroscopeSamplingRange", SAErrors.ERROR_INVALID_SAMPLING_RANGE_VALUES, "Possible values for Gyroscope are: 245 DPS, 500 DPS, 1000 DPS, 2000 DPS");
            });
            return false;
        }

        GyroscopeSamplingRange gyroscopeSamplingRange = new GyroscopeSamplingRange(samplingRange);
        try {
            mwcQueue.put(gyroscopeSamplingRange);

            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private void writeGyroscopeSamplingRangeEx(short samplingRange)
    {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "writeGyroscopeSamplingRateEx");

        ByteBuffer payload = ByteBuffer.allocate(2).order(BIG_ENDIAN);
        payload.putShort(0, samplingRange);

        WelralinSdk.SdkLog(Log.INFO, Tag, ToHexString(payload.array()));

        SAWriteGyroscopeSamplingRange command = new SAWriteGyroscopeSamplingRange(payload.array());
        addListener(command);
        // Same else binding as writeGyroscopeSamplingRateEx: the first else pairs with the inner
        // if and carries the success callback.
        if (WriteControlPoint(command.getCommand()))
            if (!command.writeSamplingRange())
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "writeGyroscopeSamplingRangeEx", command.getLastError(), null);
                });
        else
            runOnUiThread(() -> {
                if (mIServiceControlPointInterface != null)
                    mIServiceControlPointInterface.didServiceGyroscopeSamplingRangeSet(mDevice, getType(), samplingRange);
            });
        else
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "writeGyroscopeSamplingRangeEx", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
        removeListener(command);
    }

    public boolean restoreGyroscopeDefaults(){
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "restoreGyroscopeDefaults");
        boolean retCode = true;

        // Same shape as the other restore commands: upload decides success, with no success
        // callback.
        SARestoreGyroscopeDefaults command = new SARestoreGyroscopeDefaults();
        addListener(command);
        if (WriteControlPoint(command.getCommand())) {
            if (!command.upload()) {
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "restoreGyroscopeDefaults", command.getLastError(), null);
                });
                retCode = false;
            }
        }
        else {
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "restoreGyroscopeDefaults", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
            retCode = false;
        }
        removeListener(command);
        return retCode;
    }

    public Short readMagnetometerSamplingRate() {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "readMagnetometerSamplingRate");
        Short retval = null;

        // Reads the magnetometer rate synchronously; null means the write or the read failed.
        SAReadMagnetometerSamplingRate command = new SAReadMagnetometerSamplingRate();
        addListener(command);
        if (WriteControlPoint(command.getCommand())) {
            if ((retval = command.readSamplingRate()) == null)
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readMagnetometerSamplingRate", command.getLastError(), null);
                });
        }
        else
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readMagnetometerSamplingRate", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
        removeListener(command);
        return retval;
    }

    /**
     * Queue holder for a magnetometer rate; the writer passes it to
     * writeMagnetometerSamplingRateEx.
     */
    private class MagnetometerSamplingRate {

        short samplingRate;

        MagnetometerSamplingRate(short samplingRate) {
            this.samplingRate = samplingRate;
        }
    }

    public boolean writeMagnetometerSamplingRate(short samplingRate){
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "writeMagnetometerSamplingRate");

        // Inclusive bounds 4 to 80, with values between them queued unchanged; 80 is later sent as
        // 00 50.
        if (samplingRate > 80 || samplingRate < 4){
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "writeMagnetometerSamplingRate", SAErrors.ERROR_INVALID_SAMPLING_RANGE_VALUES, "Possible values for Magnetometer are: 5 Hz, 10 Hz, 20 Hz, 40 Hz, 80 Hz.");
            });
            return false;
        }

        MagnetometerSamplingRate magnetometerSamplingRate= new MagnetometerSamplingRate(samplingRate);
        try {
            mwcQueue.put(magnetometerSamplingRate);

            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private void writeMagnetometerSamplingRateEx(short samplingRate)
    {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "writeMagnetometerSamplingRateEx");

        ByteBuffer payload = ByteBuffer.allocate(2).order(BIG_ENDIAN);
        payload.putShort(0, samplingRate);

        WelralinSdk.SdkLog(Log.INFO, Tag, ToHexString(payload.array()));

        SAWriteMagnetometerSamplingRate command = new SAWriteMagnetometerSamplingRate(payload.array());
        addListener(command);
        // The first else pairs with the inner if, so success reaches
        // didServiceMagnetometerSamplingRateSet and a write that never started reaches the outer
        // error.
        if (WriteControlPoint(command.getCommand()))
            if (!command.writeSamplingRate())
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "writeMagnetometerSamplingRateEx", command.getLastError(), null);
                });
        else
            runOnUiThread(() -> {
                if (mIServiceControlPointInterface != null)
                    mIServiceControlPointInterface.didServiceMagnetometerSamplingRateSet(mDevice, getType(), samplingRate);
            });
        else
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "writeMagnetometerSamplingRateEx", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
        removeListener(command);
    }

    public Short readMagnetometerSamplingRange() {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "readMagnetometerSamplingRange");
        Short retval = null;

        // Reads the magnetometer range synchronously; null means the write or the read failed.
        SAReadMagnetometerSamplingRange command = new SAReadMagnetometerSamplingRange();
        addListener(command);
        if (WriteControlPoint(command.getCommand())) {
            if ((retval = command.readSamplingRange()) == null)
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readMagnetometerSamplingRange", command.getLastError(), null);
                });
        }
        else
            runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readMagnetometerSamplingRange", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
        removeListener(command);
        return retval;
    }

    /**
     * Queue holder for a magnetometer range; the writer passes it to
     * writeMagnetometerSamplingRangeEx.
     */
    private class MagnetometerSamplingRange {

        short samplingRange;

        MagnetometerSamplingRange(short samplingRange) {
            this.samplingRange = samplingRange;
        }
    }

    public boolean writeMagnetometerSamplingRange(short samplingRange){
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "writeMagnetometerSamplingRange");

        // Inclusive bounds 4 to 16; a value such as 8 passes unchanged and is later sent as 00 08.
        if (samplingRange > 16 || samplingRange < 4){
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "writeMagnetometerSamplingRange", SAErrors.ERROR_INVALID_SAMPLING_RANGE_VALUES, "Possible values for Magnetometer are: 4 Gs, 6Gs, 12 Gs, 16 Gs.");
            });
            return false;
        }

        MagnetometerSamplingRange magnetometerSamplingRange = new MagnetometerSamplingRange(samplingRange);
        try {
            mwcQueue.put(magnetometerSamplingRange);

            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private void writeMagnetometerSamplingRangeEx(short samplingRange)
    {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "writeMagnetometerSamplingRangeEx");

        ByteBuffer payload = ByteBuffer.allocate(2).order(BIG_ENDIAN);
        payload.putShort(0, samplingRange);

        WelralinSdk.SdkLog(Log.INFO, Tag, ToHexString(payload.array()));

        SAWriteMagnetometerSamplingRange command = new SAWriteMagnetometerSamplingRange(payload.array());
        addListener(command);
        // Same else binding as the other magnetometer writer: the first else carries the success
        // callback, the second the write-not-started error.
        if (WriteControlPoint(command.getCommand()))
            if (!command.writeSamplingRange())
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "writeMagnetometerSamplingRangeEx", command.getLastError(), null);
                });
        else
            runOnUiThread(() -> {
                if (mIServiceControlPointInterface != null)
                    mIServiceControlPointInterface.didServiceMagnetometerSamplingRangeSet(mDevice, getType(), samplingRange);
            });
        else
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "writeMagnetometerSamplingRangeEx", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
        removeListener(command);
    }

    public boolean restoreMagnetometerDefaults(){
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "restoreMagnetometerDefaults");
        boolean retCode = true;

        // Same shape as the other restore commands: upload decides success, with no success
        // callback.
        SARestoreMagnetometerDefaults command = new SARestoreMagnetometerDefaults();
        addListener(command);
        if (WriteControlPoint(command.getCommand())) {
            if (!command.upload()) {
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "restoreMagnetometerDefaults", command.getLastError(), null);
                });
                retCode = false;
            }
        }
        else {
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "restoreMagnetometerDefaults", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
            retCode = false;
        }
        removeListener(command);
        return retCode;
    }

    public Short[] readMagnetometerCalibrationValues() {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "readMagnetometerCalibrationValues");
        Short[] retval = null;

        // Returns the command's decoded array as it stands; its length and order are set by the
        // command's decoding.
        SAReadMagnetometerCalibrationValues command = new SAReadMagnetometerCalibrationValues();
        addListener(command);
        if (WriteControlPoint(command.getCommand())) {
            if ((retval = command.readCalibrationValues()) == null)
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readMagnetometerCalibrationValues", command.getLastError(), null);
                });
        }
        else
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readMagnetometerCalibrationValues", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
        removeListener(command);
        return retval;
    }

    /**
     * Keeps the caller's array reference, not a copy. A change made to that array after queuing,
     * but before the writer runs, is what gets sent.
     */
    private class MagnetometerCalibrationValues {

        short[] calibrationValues;

        MagnetometerCalibrationValues(short[] calibrationValues) {
            this.calibrationValues = calibrationValues;
        }
    }

    /**
     * The array is queued as passed, with no length check. The writer later reads indices 0 to 2,
     * so an array shorter than 3 fails on the writer thread, which reports it as an error.
     */
    public boolean writeMagnetometerCalibrationValues(short[] calibrationValues){
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "writeMagnetometerCalibrationValues");

        MagnetometerCalibrationValues magnetometerCalibrationValues = new MagnetometerCalibrationValues(calibrationValues);
        try {
            mwcQueue.put(magnetometerCalibrationValues);

            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private void writeMagnetometerCalibrationValuesEx(short[] calibrationValues)
    {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "writeMagnetometerCalibrationValuesEx");

        // Six bytes, three values each high byte first: {100, -2, 300} becomes 00 64 FF FE 01 2C.
        // Elements past index 2 are not read.
        ByteBuffer payload = ByteBuffer.allocate(6).order(BIG_ENDIAN);
        payload.putShort(0, calibrationValues[0]); //HIBYTE LOBYTE
        payload.putShort(2, calibrationValues[1]); //HIBYTE LOBYTE
        payload.putShort(4, calibrationValues[2]); //HIBYTE LOBYTE

        WelralinSdk.SdkLog(Log.INFO, Tag, ToHexString(payload.array()));

        SAWriteMagnetometerCalibrationValues command = new SAWriteMagnetometerCalibrationValues(payload.array());
        addListener(command);
        if (WriteControlPoint(command.getCommand())) {
            if (!command.writeCalibrationValues())
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "writeMagnetometerCalibrationValuesEx", command.getLastError(), null);
                });
            else
                runOnUiThread(() -> {
                    // The success callback passes the same array reference the caller queued.
                    if (mIServiceControlPointInterface != null)
                        mIServiceControlPointInterface.didServiceMagnetometerCalibrationValuesSet(mDevice, getType(), calibrationValues);
                });
        }
        else
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "writeMagnetometerCalibrationValuesEx", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
        removeListener(command);
    }

    public boolean triggerMagnetometerCalibrationValues(){
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "triggerMagnetometerCalibrationValues");
        boolean retCode = true;

        // Success posts didServiceMagnetometerCalibrated with true; a failure posts only an error.
        SATriggerCalibrationValues command = new SATriggerCalibrationValues();
        addListener(command);
        if (WriteControlPoint(command.getCommand())) {
            if (!command.triggerCalibration()) {
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "triggerMagnetometerCalibrationValues", command.getLastError(), null);
                });
                retCode = false;
            }
            else
                runOnUiThread(() -> {
                    if (mIServiceControlPointInterface != null)
                        mIServiceControlPointInterface.didServiceMagnetometerCalibrated(mDevice, getType(), true);
                });
        }
        else {
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "triggerMagnetometerCalibrationValues", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
            retCode = false;
        }
        removeListener(command);
        return retCode;
    }

    public ChannelSettings readChannelSettings(short channelNumber) {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "readChannelSettings");

        ChannelSettings channelSettings = null;

        // Three-byte buffer; the reply must hold at least three bytes, or put throws
        // IndexOutOfBoundsException.
        ByteBuffer payload = ByteBuffer.allocate(3);

        // The channel number is part of the command, so each channel takes its own exchange.
        SAReadChannelSettings command = new SAReadChannelSettings(channelNumber);
        addListener(command);
        if (WriteControlPoint(command.getCommand())) {
            byte[] response;
            if ((response = command.readData()) == null) {
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readChannelSettings", command.getLastError(), null);
                });
                WelralinSdk.SdkLog(Log.DEBUG, Tag, "Cannot read channel Settings");
            }

            else {
                // Rewinds so the three reply bytes fill indices 0 to 2.
                payload.position(0);
                payload.put(response, 0, 3);
                WelralinSdk.SdkLog(Log.INFO, Tag, "Payload=" + ToHexString(payload.array()));

                // Parsed from the three copied bytes; the debug line then reads back the period
                // and protocol that were parsed.
                channelSettings = new ChannelSettings(payload.array());
                WelralinSdk.SdkLog(Log.DEBUG, Tag, String.format("Channel Settings/Sampling:%d, Protocol:%s",
                        channelSettings.getSamplingPeriod(), channelSettings.getProtocol()));
            }
        }
        else {
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readChannelSettings", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
            WelralinSdk.SdkLog(Log.DEBUG, Tag, "Cannot read channel Settings");
        }
        removeListener(command);
        return channelSettings;
    }

    public boolean writeChannelSettings(ChannelSettings channelSettings) {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "writeChannelSettings");

        // Only the sampling period is checked, 8 to 200 inclusive. channelSettings must not be
        // null. The object is queued by reference, so changes made to it before the writer runs
        // are the ones sent.
        if (channelSettings.getSamplingPeriod() > 200 ||
                channelSettings.getSamplingPeriod() < 8){
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "writeChannelSettings", SAErrors.ERROR_INVALID_SAMPLING_PERIOD_RANGE, "Sampling Period in milliseconds. Valid values: 8 \u2013 200");
            });
            return false;
        }

        try {
            mwcQueue.put(channelSettings);

            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private void writeChannelSettingsEx(ChannelSettings channelSettings) {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "SAWelralinControlPointService:writeChannelSettingsEx");

        // Byte 0 is the period, by a relative put at position 0. Byte 1 is the protocol's byte
        // value and byte 2 the packed channel flags. The channel goes in the command, not the
        // payload. A period of 200 becomes the byte 0xC8.
        ByteBuffer payload = ByteBuffer.allocate(3).order(BIG_ENDIAN);
        payload.put((byte) channelSettings.getSamplingPeriod());
        payload.put(1, channelSettings.getProtocol().getByteVal());
        payload.put(2, channelSettings.channelBooleans2Byte());
        WelralinSdk.SdkLog(Log.INFO, Tag, ToHexString(payload.array()));

        SAWriteChannelSettings command = new SAWriteChannelSettings(channelSettings.getChannel(), payload.array());
        addListener(command);
        // The first else pairs with the inner if: a failed writeData posts an error, a successful
        // one posts didServiceWriteChannelSettings with the channel.
        if (WriteControlPoint(command.getCommand()))
            if (!command.writeData())
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "writeChannelSettingsEx", command.getLastError(), null);
                });
        else
            runOnUiThread(() -> {
                if (mIServiceControlPointInterface != null)
                    mIServiceControlPointInterface.didServiceWriteChannelSettings(mDevice, getType(), channelSettings.getChannel());
            });
        else
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "writeChannelSettingsEx", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
        removeListener(command);
    }

    /**
     * Queued with no validation; the writer later builds its payload in writeSmokeTestEx.
     */
    public boolean writeSmokeTest(SmokeTestPayload smokeTestSettings) {
        WelralinSdk.SdkLog(Log.DEBUG, TAG, "smokeTestPayload executing.");

        try {
            mwcQueue.put(smokeTestSettings);

            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private void writeSmokeTestPayload(short commandVal, ByteBuffer payload, SmokeTestPayload customSettings) {
        // commandVal selects the command and the payload's backing array becomes its data.
        // Failures go to the service delegate.
        SAWriteCustomSettingState command = new SAWriteCustomSettingState(commandVal, payload.array());
        addListener(command);
        if (WriteControlPoint(command.getCommand()))
            if (!command.writeData())
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "writeChannelSettingsEx", command.getLastError(), null);
                });
            else
                runOnUiThread(() -> {});
        else
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "writeChannelSettingsEx", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
        removeListener(command);
    }

    private void writeSmokeTestEx(SmokeTestPayload smokePayload) {
        // Each getter result is narrowed to a byte and placed by index: colour, blink count, on
        // time, off time, reset. That is the same five-byte layout that driveLED builds.
        ByteBuffer smoketest_payload = ByteBuffer.allocate(5).order(BIG_ENDIAN);
        smoketest_payload.put(0, (byte) smokePayload.returnLedColor());
        smoketest_payload. put(1, (byte) smokePayload.returnBlinkCount());
        smoketest_payload.put(2, (byte) smokePayload.returnOnTime());
        smoketest_payload.put(3, (byte) smokePayload.returnOffTime());
        smoketest_payload.put(4, (byte) smokePayload.returnReset());
        // Hands the command code from the payload object, together with the buffer, to the shared
        // send routine.
        writeSmokeTestPayload(smokePayload.returnCommand(), smoketest_payload, smokePayload);
    }

    public boolean restoreDefaultChannelSettings(short channel) {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "restoreDefaultChannelSettings");
        boolean retCode = true;

        // The channel is part of the command; like the other restores, upload decides success and
        // no success callback is posted.
        SARestoreDefaultChannelSettings command = new SARestoreDefaultChannelSettings(channel);
        addListener(command);
        if (WriteControlPoint(command.getCommand())) {
            if (!command.upload()) {
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "restoreDefaultChannelSettings", command.getLastError(), null);
                });
                retCode = false;
            }
        }
        else {
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "restoreDefaultChannelSettings", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
            retCode = false;
        }
        removeListener(command);
        return retCode;
    }

    /**
     * Queue holder for setSamplingPeriod. The constructor takes the channel first and the period
     * second, matching the public method.
     */
    private class SamplingPeriod {

        short period;
        short channel;

        SamplingPeriod(short channel, short period) {
            this.period = period;
            this.channel = channel;
        }
    }

    public boolean setSamplingPeriod(short channel, short period) {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "setSamplingPeriod");

        // Same 8 to 200 inclusive check as writeChannelSettings; an out-of-range value posts an
        // error and returns false without queuing.
        if (period > 200 || period < 8) {
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "setSamplingPeriod",
                            SAErrors.ERROR_INVALID_SAMPLING_PERIOD_RANGE, "Sampling Period in milliseconds. Valid values: 8 \u2013 200");
            });
            return false;
        }

        // True means queued; didServiceSamplingPeriodSet or an error follows from the writer
        // thread.
        SamplingPeriod samplingPeriod = new SamplingPeriod(channel, period);
        try {
            mwcQueue.put(samplingPeriod);

            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private void setSamplingPeriodEx(short channel, Short period) {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "setSamplingPeriodEx");

        // One byte: byteValue keeps the low eight bits, so 200 is sent as 0xC8 and 8 as 0x08. The
        // 8 to 200 check keeps every accepted value within one unsigned byte.
        ByteBuffer payload = ByteBuffer.allocate(1).order(BIG_ENDIAN);
        payload.put(period.byteValue());
        WelralinSdk.SdkLog(Log.INFO, Tag, ToHexString(payload.array()));

        // The channel goes in the command and the period byte is its data.
        SASetSamplingPeriod command = new SASetSamplingPeriod(channel, payload.array());
        addListener(command);
        if (WriteControlPoint(command.getCommand()))
            if (!command.putPeriod())
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "setSamplingPeriodEx", command.getLastError(), null);
                });
            else
                runOnUiThread(() -> {
                    if (mIServiceControlPointInterface != null)
                        mIServiceControlPointInterface.didServiceSamplingPeriodSet(mDevice, getType(), period);
                });
        else
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "setSamplingPeriodEx", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
        removeListener(command);
    }

    /**
     * Queue holder pairing a channel with the protocol to set on it.
     */
    private class ChannelProtocolType {

        ProtocolType protocolType;
        short channel;

        ChannelProtocolType(short channel, ProtocolType protocolType) {
            this.protocolType = protocolType;
            this.channel = channel;
        }
    }

    public boolean setChannelProtocolType(short channel, ProtocolType protocolType) {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "setChannelProtocolType");

        // No validation here. protocolType is first dereferenced on the writer thread, where a
        // null value throws and is reported by the writer's catch as ERROR_FAILURE.
        ChannelProtocolType channelProtocolType = new ChannelProtocolType(channel, protocolType);
        try {
            mwcQueue.put(channelProtocolType);

            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private void setChannelProtocolTypeEx(short channel, ProtocolType protocolType) {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "SAWelralinControlPointService:setSamplingPeriodEx");

        // One byte from getByteVal. Success reports that same byte, not the enum value.
        ByteBuffer payload = ByteBuffer.allocate(1).order(BIG_ENDIAN);
        payload.put(protocolType.getByteVal());
        WelralinSdk.SdkLog(Log.INFO, Tag, ToHexString(payload.array()));

        SASetChannelProtocolType command = new SASetChannelProtocolType(channel, payload.array());
        addListener(command);
        if (WriteControlPoint(command.getCommand()))
            if (!command.putProtocolType())
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "setChannelProtocolTypeEx", command.getLastError(), null);
                });
            else
                runOnUiThread(() -> {
                    if (mIServiceControlPointInterface != null)
                        mIServiceControlPointInterface.didServiceChannelProtocolTypeSet(mDevice, getType(), protocolType.getByteVal());
                });
        else
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "setChannelProtocolTypeEx", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
        removeListener(command);
    }

    /**
     * One holder type serves the three per-channel switches: channelBitsEnum picks the switch and
     * value says whether it is set.
     */
    private class ChannelBits {

        ChannelBitsEnum channelBitsEnum;
        short channel;
        boolean value;

        ChannelBits(short channel, ChannelBitsEnum channelBitsEnum, boolean value) {
            this.channelBitsEnum = channelBitsEnum;
            this.channel = channel;
            this.value = value;
        }
    }

    public boolean setEnableChannel(short channel, boolean value) {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "setEnableChannel");

        // Only the Enable selector differs from the two methods below; all three end in
        // setChannelBitsEx.
        ChannelBits channelBits = new ChannelBits(channel, ChannelBitsEnum.Enable, value);
        try {
            mwcQueue.put(channelBits);

            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    public boolean setEnableTransmitViaBle(short channel, boolean value) {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "setEnableTransmitViaBle");

        // Same as setEnableChannel with the Send selector.
        ChannelBits channelBits = new ChannelBits(channel, ChannelBitsEnum.Send, value);
        try {
            mwcQueue.put(channelBits);

            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    public boolean setEnableLogToLocalMemory(short channel, boolean value) {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "setEnableLogToLocalMemory");

        // Same as setEnableChannel with the Store selector.
        ChannelBits channelBits = new ChannelBits(channel, ChannelBitsEnum.Store, value);
        try {
            mwcQueue.put(channelBits);

            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private void setChannelBitsEx(short channel, ChannelBitsEnum channelBitsEnum, boolean value) {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "setChannelBitsEx");

        // Two bytes: the selector byte from the enum at index 0, by a relative put, then 1 for
        // true or 0 for false at index 1. Enable on channel 2 with true sends the Enable byte
        // followed by 01, with the channel in the command.
        ByteBuffer payload = ByteBuffer.allocate(2).order(BIG_ENDIAN);
        payload.put(channelBitsEnum.getByteVal());
        payload.put(1, value? (byte)1:(byte)0);
        WelralinSdk.SdkLog(Log.INFO, Tag, ToHexString(payload.array()));

        SASetChannelBits command = new SASetChannelBits(channel, payload.array());
        addListener(command);
        if (WriteControlPoint(command.getCommand()))
            if (!command.putProtocolType())
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "setChannelProtocolTypeEx", command.getLastError(), null);
                });
            else
                runOnUiThread(() -> {
                    // Success reports the channel and which switch was set, but not the value
                    // written.
                    if (mIServiceControlPointInterface != null)
                        mIServiceControlPointInterface.didServiceChannelPropertySet(mDevice, getType(), channel, channelBitsEnum);
                });
        else
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "setChannelProtocolTypeEx", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
        removeListener(command);
    }

    public boolean acquireEeprom() {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "ConfigurationStorage::acquireEeprom");
        boolean retCode = true;

        // Acquire and release bracket every EEPROM transfer below. Both are synchronous and report
        // failures only through the service delegate.
        SAAcquireEeprom command = new SAAcquireEeprom();
        addListener(command);
        if (WriteControlPoint(command.getCommand())) {
            if (!command.isAcquired()) {
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "acquireEeprom", command.getLastError(), null);
                });
                retCode = false;
            }
        }
        else {
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "acquireEeprom", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
            retCode = false;
        }
        removeListener(command);
        return retCode;
    }

    public boolean releaseEeprom() {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "ConfigurationStorage::releaseEeprom");
        boolean retCode = true;

        // Called on every exit path of the EEPROM read and write routines once acquisition has
        // been attempted.
        SAReleaseEeprom command = new SAReleaseEeprom();
        addListener(command);
        if (WriteControlPoint(command.getCommand())) {
            if (!command.isReleased()) {
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "releaseEeprom", command.getLastError(), null);
                });
                retCode = false;
            }
        }
        else {
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "releaseEeprom", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
            retCode = false;
        }
        removeListener(command);
        return retCode;
    }

    public ConfigurationStorage readConfigurationStorage() {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "readConfigurationStorage");

        // Nothing is read unless acquisition succeeds; acquireEeprom has already posted the error.
        if (!acquireEeprom())
            return null;

        // The image is 256 bytes, read in 16-byte chunks: sixteen exchanges at offsets 0, 16, ...,
        // 240. Since 256 is a multiple of 16, the shortening branch never cuts a chunk here.
        byte baseChunkLength = 0x10;
        int chunkLength;
        ByteBuffer payload = ByteBuffer.allocate(256);

        for(int offset = 0; offset < payload.capacity(); offset += chunkLength) {
            chunkLength = baseChunkLength;
            if (offset + baseChunkLength > payload.capacity())
                chunkLength = payload.capacity() - offset;

            byte[] response = null;

            // Offset and length are narrowed to byte. Offset 240 becomes (byte) 0xF0, which keeps
            // the same low eight bits.
            SAReadDataEeprom command = new SAReadDataEeprom((byte)offset, (byte)chunkLength);
            addListener(command);
            if (WriteControlPoint(command.getCommand()))
                if ((response = command.readData()) == null) {
                    runOnUiThread(() -> {
                        if (mIServiceDelegate != null)
                            mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readConfigurationStorage", command.getLastError(), null);
                    });
                    removeListener(command);
                    releaseEeprom();
                    return null;
                }
                else {
                    // Each chunk is copied to its own offset in the buffer; the reply must hold at
                    // least chunkLength bytes.
                    payload.position(offset);
                    payload.put(response, 0, chunkLength);
                    WelralinSdk.SdkLog(Log.INFO, Tag, "Payload=" + ToHexString(payload.array()));
                }
            else {
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readConfigurationStorage", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
                });
                removeListener(command);
                releaseEeprom();
                return null;
            }
            removeListener(command);
        }
        // A failed release discards the image even though every chunk was read.
        if (!releaseEeprom())
            return null;
        // Parse failures map to their own error codes: invalid storage, unformatted storage, CRC
        // failure, and ERROR_FAILURE for any other exception. Every parse failure ends in null.
        try {
            return new ConfigurationStorage(payload.array());
        } catch (SAException.InvalidStorageException e) {
            WelralinSdk.SdkLog(Log.ERROR, Tag, e.getMessage());
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readConfigurationStorage", SAErrors.ERROR_INVALID_PAYLOAD, e.getMessage());
            });
        } catch (SAException.UnformattedStorageException e) {
            WelralinSdk.SdkLog(Log.ERROR, Tag, e.getMessage());
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readConfigurationStorage", SAErrors.ERROR_UNFORMATTED_STORAGE, e.getMessage());
            });
        } catch (SAException.CrcFailedException e) {
            WelralinSdk.SdkLog(Log.ERROR, Tag, e.getMessage());
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readConfigurationStorage", SAErrors.ERROR_CRC_FAILED, e.getMessage());
            });
        }
        catch (Exception e) {
            WelralinSdk.SdkLog(Log.ERROR, Tag, e.getMessage());
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readConfigurationStorage", SAErrors.ERROR_FAILURE, e.getMessage());
            });
        }
        return null;
    }

    public boolean acquireHapticDriver() {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "acquireHapticDriver");
        boolean retCode = true;

        // Success posts didServiceHapticDriverMotorAcquired with true; failure posts only an
        // error.
        SAAcquireHapticDriver command = new SAAcquireHapticDriver();
        addListener(command);
        if (WriteControlPoint(command.getCommand())) {
            if (!command.isAcquired()) {
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "acquireHapticDriver", command.getLastError(), null);
                });
                retCode = false;
            }
            else
                runOnUiThread(() -> {
                    if (mIServiceControlPointInterface != null)
                        mIServiceControlPointInterface.didServiceHapticDriverMotorAcquired(mDevice, getType(), true);
                });
        }
        else {
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "acquireHapticDriver", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
            retCode = false;
        }
        removeListener(command);
        return retCode;
    }

    public boolean releaseHapticDriver() {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "releaseHapticDriver");
        boolean retCode = true;

        // Success posts didServiceHapticDriverMotorReleased with true; failure posts only an
        // error.
        SAReleaseHapticDriver command = new SAReleaseHapticDriver();
        addListener(command);
        if (WriteControlPoint(command.getCommand())) {
            if (!command.isReleased()) {
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "releaseHapticDriver", command.getLastError(), null);
                });
                retCode = false;
            }
            else
                runOnUiThread(() -> {
                    if (mIServiceControlPointInterface != null)
                        mIServiceControlPointInterface.didServiceHapticDriverMotorReleased(mDevice, getType(), true);
                });
        }
        else {
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "releaseHapticDriver", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
            retCode = false;
        }
        removeListener(command);
        return retCode;
    }

    /**
     * Queue holder for the motor ID passed to initializeHapticDriverEx.
     */
    private class HapticDriverMotorID {

        byte motorID;

        HapticDriverMotorID(byte motorID) {
            this.motorID = motorID;
        }
    }

    public boolean initializeHapticDriver(byte motorID) {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "initializeHapticDriver");

        // Only 1 and 2 pass; any other value posts an error and returns false without queuing.
        if (motorID > 2 || motorID < 1) {
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "initializeHapticDriver", SAErrors.ERROR_INVALID_SAMPLING_RATE_VALUES, "Haptic Driver Motor ID options are 1 for ERM and 1 for LRA.");
            });
            return false;
        }

        HapticDriverMotorID hapticDriverMotorID = new HapticDriverMotorID(motorID);
        try {
            mwcQueue.put(hapticDriverMotorID);

            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private void initializeHapticDriverEx(byte motorID)
    {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "initializeHapticDriverEx");

        // One byte, the motor ID. Success reports it widened to short.
        ByteBuffer payload = ByteBuffer.allocate(1).order(BIG_ENDIAN);
        payload.put(0, motorID);
        WelralinSdk.SdkLog(Log.INFO, Tag, ToHexString(payload.array()));

        SAInitializeHapticDriver command = new SAInitializeHapticDriver(payload.array());
        addListener(command);
        if (WriteControlPoint(command.getCommand()))
            if (!command.initializeAutoCalibration())
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "initializeHapticDriverEx", command.getLastError(), null);
                });
            else
                runOnUiThread(() -> {
                    if (mIServiceControlPointInterface != null)
                        mIServiceControlPointInterface.didServiceHapticDriverMotorInitialized(mDevice, getType(), (short) motorID);
                });
        else
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "initializeHapticDriverEx", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
        removeListener(command);
    }

    /**
     * Queue holder for the four pattern bytes, kept in the order they are later sent.
     */
    private class HapticDriverMotorPattern {
        byte strength;
        byte onTime;
        byte offTime;
        byte repeatCount;

        HapticDriverMotorPattern(byte strength, byte onTime, byte offTime, byte repeatCount) {
            this.strength = strength;
            this.onTime = onTime;
            this.offTime = offTime;
            this.repeatCount = repeatCount;
        }
    }

    public boolean turnOnHapticDriver(byte strength, byte onTime, byte offTime, byte repeatCount) {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "turnOnHapticDriver");

        // Queued without checks. The strength bound is applied only later on the writer thread, so
        // true here does not mean the pattern was accepted.
        HapticDriverMotorPattern hapticDriverMotorPattern = new HapticDriverMotorPattern(strength, onTime, offTime, repeatCount);
        try {
            mwcQueue.put(hapticDriverMotorPattern);

            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private void turnOnHapticDriverEx(byte strength, byte onTime, byte offTime, byte repeatCount)
    {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "turnOnHapticDriverEx");

        // strength is a signed byte from -128 to 127, so this rejects exactly the negative values.
        // (byte) 200 is -56 and is refused, while 0 to 127 pass. A refusal posts an error and
        // sends nothing.
        if (strength > 127 || strength < 0) {
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "turnOnHapticDriverEx", SAErrors.ERROR_OUT_OF_BOUNDS_STRENGTH, null);
            });
            return;
        }

        // Four bytes in the order strength, on time, off time, repeat count: (100, 5, 5, 3) sends
        // 64 05 05 03.
        ByteBuffer payload = ByteBuffer.allocate(4).order(BIG_ENDIAN);
        payload.put(0, strength);
        payload.put(1, onTime);
        payload.put(2, offTime);
        payload.put(3, repeatCount);
        WelralinSdk.SdkLog(Log.INFO, Tag, ToHexString(payload.array()));

        SATurnOnHapticDriver command = new SATurnOnHapticDriver(payload.array());
        addListener(command);
        if (WriteControlPoint(command.getCommand()))
            if (!command.turnMotorOn())
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "turnOnHapticDriverEx", command.getLastError(), null);
                });
            else
                runOnUiThread(() -> {
                    if (mIServiceControlPointInterface != null)
                        mIServiceControlPointInterface.didServiceHapticDriverMotorOn(mDevice, getType(), strength, onTime, offTime, repeatCount);
                });
        else
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "turnOnHapticDriverEx", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
        removeListener(command);
    }

    public boolean turnOffHapticDriver() {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "turnOffHapticDriver");
        boolean retCode = true;

        // Success posts didServiceHapticDriverMotorOff with true; failure posts only an error.
        SATurnOffHapticDriver command = new SATurnOffHapticDriver();
        addListener(command);
        if (WriteControlPoint(command.getCommand())) {
            if (!command.turnMotorOff()) {
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "turnOffHapticDriver", command.getLastError(), null);
                });
                retCode = false;
            }
            else
                runOnUiThread(() -> {
                    if (mIServiceControlPointInterface != null)
                        mIServiceControlPointInterface.didServiceHapticDriverMotorOff(mDevice, getType(), true);
                });
        }
        else {
            runOnUiThread(() -> {
                if (mIServiceDelegate != null)
                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "turnOffHapticDriver", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
            });
            retCode = false;
        }
        removeListener(command);
        return retCode;
    }

    /**
     * Builds the consumer side of mwcQueue. A Thread can be started only once, so every restart
     * builds a new writer and a new Thread.
     */
    private MyRunnable getTheWriter() {
        return new MyRunnable() {
            @Override
            public void terminate() {
                WelralinSdk.SdkLog(Log.DEBUG, Tag, "Multi-write command writer termination request queued");
                try
                {
                    // The marker goes behind any queued requests, so those still run before the
                    // loop exits, unless an interrupt ends the loop first.
                    mwcQueue.put(true);
                } catch (InterruptedException e) {
                    // If the thread calling terminate is interrupted while queuing, no marker is
                    // added and only the stack trace is printed.
                    e.printStackTrace();
                }
            }

            @Override
            public void run() {
                WelralinSdk.SdkLog(Log.DEBUG, Tag, "Multi-write command writer started");
                // Set and cleared from the writer thread, and read on other threads by
                // deleteOptionalWriter and the disconnect handlers to decide whether a teardown is
                // needed.
                isWriterStarted = true;
                Object obj;
                try {
                    while (true) {
                        // Blocks until an item arrives. The next item is taken only after the
                        // current Ex method returns, so requests never overlap with each other.
                        obj = mwcQueue.take();
                        WelralinSdk.SdkLog(Log.DEBUG, Tag, "Multi-write command writer message taken: " + obj.getClass().getSimpleName());

                        // Any Boolean ends the loop, not only true.
                        if (obj instanceof Boolean) {
                            WelralinSdk.SdkLog(Log.DEBUG, Tag, "Multi-write command writer termination request, exiting thread loop");
                            isWriterStarted = false;
                            break;
                        }

                        // Dispatch is by the runtime class of the queued object. An object of any
                        // other type is taken and discarded with no error callback. A new request
                        // type therefore needs both a holder class and a branch here.
                        // A request that throws is reported and skipped, so the writer goes on
                        // with the next one.
                        try {
                            // Each branch casts the item to its holder type, copies out its fields
                            // and calls the matching private method on this thread.
                            if(obj instanceof ConfigurationStorage) {
                                ConfigurationStorage bc = (ConfigurationStorage) obj;
                                writeConfigurationStorageEx(bc);
                            }

                            else if (obj instanceof AdvertisingTimeout) {
                                AdvertisingTimeout at = (AdvertisingTimeout)obj;
                                writeAdvertisingTimeoutEx(at.fastTimeout, at.slowTimeout);
                            }

                            else if (obj instanceof WakeUpDrivingSources) {
                                WakeUpDrivingSources wuds = (WakeUpDrivingSources)obj;
                                writeWakeUpDrivingSourcesEx(wuds.tap, wuds.shake, wuds.tilt);
                            }

                            else if (obj instanceof AccelerometerSamplingRate) {
                                AccelerometerSamplingRate asr = (AccelerometerSamplingRate)obj;
                                writeAccelerometerSamplingRateEx(asr.samplingRate);
                            }

                            else if (obj instanceof AccelerometerSamplingRange) {
                                AccelerometerSamplingRange asrg = (AccelerometerSamplingRange)obj;
                                writeAccelerometerSamplingRangeEx(asrg.samplingRange);
                            }

                            else if (obj instanceof GyroscopeSamplingRate) {
                                GyroscopeSamplingRate gsr = (GyroscopeSamplingRate)obj;
                                writeGyroscopeSamplingRateEx(gsr.samplingRate);
                            }

                            else if (obj instanceof GyroscopeSamplingRange) {
                                GyroscopeSamplingRange gsrg = (GyroscopeSamplingRange)obj;
                                writeGyroscopeSamplingRangeEx(gsrg.samplingRange);
                            }

                            else if (obj instanceof MagnetometerSamplingRate) {
                                MagnetometerSamplingRate msr = (MagnetometerSamplingRate)obj;
                                writeMagnetometerSamplingRateEx(msr.samplingRate);
                            }

                            else if (obj instanceof MagnetometerSamplingRange) {
                                MagnetometerSamplingRange msrg = (MagnetometerSamplingRange)obj;
                                writeMagnetometerSamplingRangeEx(msrg.samplingRange);
                            }

                            else if (obj instanceof MagnetometerCalibrationValues) {
                                MagnetometerCalibrationValues mcv = (MagnetometerCalibrationValues) obj;
                                writeMagnetometerCalibrationValuesEx(mcv.calibrationValues);
                            }

                            else if (obj instanceof ChannelSettings) {
                                ChannelSettings cs = (ChannelSettings)obj;
                                writeChannelSettingsEx(cs);
                            }

                            else if (obj instanceof SmokeTestPayload) {
                                SmokeTestPayload st = (SmokeTestPayload)obj;
                                writeSmokeTestEx(st);
                            }

                            else if (obj instanceof SamplingPeriod) {
                                SamplingPeriod sp = (SamplingPeriod)obj;
                                setSamplingPeriodEx(sp.channel, sp.period);
                            }

                            else if (obj instanceof ChannelProtocolType) {
                                ChannelProtocolType cpt = (ChannelProtocolType)obj;
                                setChannelProtocolTypeEx(cpt.channel, cpt.protocolType);
                            }

                            else if (obj instanceof ChannelBits) {
                                ChannelBits cb = (ChannelBits)obj;
                                setChannelBitsEx(cb.channel, cb.channelBitsEnum, cb.value);
                            }

                            else if (obj instanceof HapticDriverMotorID) {
                                HapticDriverMotorID mid = (HapticDriverMotorID)obj;
                                initializeHapticDriverEx(mid.motorID);
                            }

                            else if (obj instanceof HapticDriverMotorPattern) {
                                HapticDriverMotorPattern mp = (HapticDriverMotorPattern)obj;
                                turnOnHapticDriverEx(mp.strength, mp.onTime, mp.offTime, mp.repeatCount);
                            }
                        } catch (RuntimeException e) {
                            WelralinSdk.SdkLog(Log.ERROR, Tag, "Multi-write command writer request failed: " + e);
                            // The simple class name of the failed item, for example
                            // AdvertisingTimeout, is passed as the method name in the error
                            // callback.
                            final String request = obj.getClass().getSimpleName();
                            runOnUiThread(() -> {
                                if (mIServiceDelegate != null)
                                    mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, request, SAErrors.ERROR_FAILURE, null);
                            });
                        }
                    }
                } catch (InterruptedException e) {
                    // Interrupted before it took its stop marker: the marker goes with it, so the
                    // next writer does not take it and exit.
                    mwcQueue.remove(true);
                    isWriterStarted = false;
                    WelralinSdk.SdkLog(Log.DEBUG, Tag, "Multi-write command writer / execution interrupted: " + e.getMessage());
                }
            }
        };
    }

    public boolean writeConfigurationStorage(ConfigurationStorage configuration) {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "writeConfigurationStorage");

        // No checks here; serialization and the EEPROM transfer happen on the writer thread in
        // writeConfigurationStorageEx.
        try {
            mwcQueue.put(configuration);

            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private void writeConfigurationStorageEx(ConfigurationStorage configuration)
    {
        WelralinSdk.SdkLog(Log.DEBUG, Tag, "SAWelralinControlPointService:writeConfigurationStorageEx");

        // Serialized when the writer runs, so it reflects the object's state at that moment, not
        // at queuing time.
        byte[] payload = configuration.serialize();
        if (payload != null) {
            // On failed acquisition the EEPROM is still released before ERROR_NO_EEPROM is posted.
            // acquireEeprom has by then posted its own error as well.
            if (!acquireEeprom()) {
                releaseEeprom();
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "writeConfigurationStorageEx", SAErrors.ERROR_NO_EEPROM, null);
                });
                return;
            }

            WelralinSdk.SdkLog(Log.INFO, Tag, ToHexString(payload));

            // 16-byte chunks with a shorter last one: a 40-byte payload goes as 16 bytes at offset
            // 0, 16 at 16 and 8 at 32.
            byte basechunkLength = 0x10;
            int chunkLength;
            for (int offset = 0; offset < payload.length; offset += chunkLength) {
                chunkLength = basechunkLength;
                if (offset + basechunkLength > payload.length)
                    chunkLength = payload.length - offset;

                byte[] chunk = new byte[chunkLength];
                System.arraycopy(payload, offset, chunk, 0, chunkLength);
                WelralinSdk.SdkLog(Log.INFO, Tag, ToHexString(chunk));

                // Offset and length are narrowed to byte, as in readConfigurationStorage.
                SAWriteDataEeprom command = new SAWriteDataEeprom((byte) offset, (byte) chunkLength, chunk);
                addListener(command);
                if (WriteControlPoint(command.getCommand())) {
                    // The first failed chunk stops the transfer: its error is posted, the EEPROM
                    // released and the remaining chunks are not sent.
                    if (!command.isSuccess()) {
                        runOnUiThread(() -> {
                            if (mIServiceDelegate != null)
                                mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "writeConfigurationStorageEx", command.getLastError(), null);
                        });
                        removeListener(command);
                        releaseEeprom();
                        return;
                    }
                }
                else {
                    runOnUiThread(() -> {
                        if (mIServiceDelegate != null)
                            mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "writeConfigurationStorageEx", SAErrors.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
                    });
                    removeListener(command);
                    releaseEeprom();
                    return;
                }
                removeListener(command);
            }
            // Release after the last chunk, followed by the success callback below.
            releaseEeprom();
        }
        runOnUiThread(() -> {
            if (mIServiceControlPointInterface != null)
                mIServiceControlPointInterface.didServiceConfigurationStorageSet(mDevice, getType(), configuration);
        });
    }

    ///////////////////////////////////////////////////////////////////
    //CONTROL POINT WRITE ROUTINE
    ///////////////////////////////////////////////////////////////////

    /**
     * Writes the given data to the control point.<br/>
     * Used by the command methods of this service.
     * @param data Data to be written to the control point
     * @return True if the write was successful, otherwise false
     */
    private Boolean WriteControlPoint(byte[] data){


        WelralinSdk.SdkLog(Log.DEBUG, Tag, "SAWelralinControlPointService:WriteControlPoint");
        WelralinSdk.SdkLog(Log.INFO, Tag, "Control Point WRITE: " + ToHexString(data));

        // Sets the value on the shared TX characteristic, then starts the write. On Android, true
        // only means the write was started; the reply arrives through the callbacks below.
        // mCharacteristicTX and mConnectedGatt must already be set by discovery.
        mCharacteristicTX.setValue(data);
        if (!mConnectedGatt.writeCharacteristic(mCharacteristicTX))
            return false;
        return true;
    }

    public int getSDVersion() {
        // 0 until discovery has run; afterwards 5 when the DFU service is present, otherwise 3.
        return mSDVersion;
    }

    /**
     * Gatt callback for the control point service.
     */
    @Override
    BluetoothGattCallback getGattCallBack() {
        // A new callback object on each call. Its handlers update mServiceStatus, start and
        // restart the writer, and pass every write confirmation and RX notification on to the
        // registered commands.
        return new BluetoothGattCallback() {

            // Turns a BluetoothProfile state into a label for the log line; unknown values are
            // printed as numbers.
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

            // Sets notifications in two steps: the local flag on mConnectedGatt, then the enable
            // or disable value written to the first descriptor. It returns false when there is no
            // GATT or the characteristic has no descriptors.
            private boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) throws InterruptedException {

                WelralinSdk.SdkLog(Log.DEBUG, Tag, "SAWelralinControlPointService:setCharacteristicNotification");

                // With no GATT, both the bundle and the delegate receive
                // ERROR_GATT_NOT_INITIALIZED.
                if (mConnectedGatt == null) {
                    if (mIBundle != null)
                        mIBundle.onServiceError(mDevice,getType(), SAErrors.ERROR_GATT_NOT_INITIALIZED);
                    runOnUiThread(() -> {if (mIServiceDelegate != null) mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "setCharacteristicNotification", SAErrors.ERROR_GATT_NOT_INITIALIZED, null);});
                    return false;
                }

                int charaProp = characteristic.getProperties();
                if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    mConnectedGatt.setCharacteristicNotification(characteristic, enabled);
                    byte[] enableNotification = enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                    UUID uuidCharacteristic = characteristic.getUuid();
                    WelralinSdk.SdkLog(Log.DEBUG, Tag, "setCharacteristicNotification: UUID: " + uuidCharacteristic.toString());

                    List<BluetoothGattDescriptor> bluetoothGattDescriptors = characteristic.getDescriptors();
                    if (bluetoothGattDescriptors != null && bluetoothGattDescriptors.size() != 0) {
                        // The first descriptor takes the value. writeDescriptor only starts the
                        // write; its completion arrives in onDescriptorWrite below.
                        BluetoothGattDescriptor descriptor = bluetoothGattDescriptors.get(0);
                        descriptor.setValue(enableNotification);
                        mConnectedGatt.writeDescriptor(descriptor);
                    }
                    else
                        return false;
                }
                else
                    return false;
                return true;
            }

            /**
             * Called when the client connects/disconnects with the service.<br/>
             * On client connection, discover the services {@link BluetoothGatt#discoverServices()}.<br/>
             * On errors, the writer is restarted and, if auto reconnect is set, the service is resumed.
             */
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

                WelralinSdk.SdkLog(Log.DEBUG, Tag, "onConnectionStateChange: " + status + " -> " + connectionState(newState) + ", API = " + Build.VERSION.SDK_INT );

                /////////////////////////////////////////////////////////////////////////////////////////
                //CONNECTED POINT
                /////////////////////////////////////////////////////////////////////////////////////////
                if ((status == BluetoothGatt.GATT_SUCCESS) && (newState == BluetoothProfile.STATE_CONNECTED)) {
                    // Service discovery runs only from disconnected or paused. Those are the states that
                    // the discovery handler later turns into a connect or a resume callback.
                    if ( (mServiceStatus.compare(SERVICE_STATUS_DISCONNECTED)) || (mServiceStatus.compare(SERVICE_STATUS_PAUSED)) ) {
                        WelralinSdk.SdkLog(Log.DEBUG, Tag, "Before Gatt discovery services");
                        gatt.discoverServices();
                    }

                }
                /////////////////////////////////////////////////////////////////////////////////////////
                //DISCONNECTED POINT
                /////////////////////////////////////////////////////////////////////////////////////////
                else if ((status == BluetoothGatt.GATT_SUCCESS) && (newState == BluetoothProfile.STATE_DISCONNECTED)) {

                    // Below API 21 a clean disconnect is handled here by a full teardown and an
                    // optional restart. On newer APIs, and whenever the status is paused, the bundle is
                    // only told that the service stopped.
                    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) && (!mServiceStatus.compare(SERVICE_STATUS_PAUSED)) ) {
                        mServiceStatus.set(SERVICE_STATUS_DISCONNECTED);

                        // The teardown runs on mHandler. A running writer gets the stop marker and
                        // an interrupt, and is replaced by a fresh, unstarted writer for the next
                        // discovery to start.
                        runOnUiThread(()->{
                            if (isWriterStarted) {
                                WelralinSdk.SdkLog(Log.DEBUG, Tag, "Multi-write command writer is started >> terminate");
                                mWriter.terminate();
                                try {
                                    WelralinSdk.SdkLog(Log.DEBUG, Tag, "Before join");
                                    mThreadWriter.interrupt();
                                    WelralinSdk.SdkLog(Log.DEBUG, Tag, "Thread terminated");
                                    mWriter = getTheWriter();
                                    mThreadWriter = new Thread((mWriter));
                                } catch (Exception ignored) {}
                            }

                            // Then the service is paused, stopped and marked uninitialized. With
                            // auto reconnect it is started again with the same delegate and
                            // context, and then resumed.
                            pause();
                            stop();
                            mServiceStatus.set(SERVICE_STATUS_UNINITIALIZED);
                            if (mAutoReconnect) {
                                WelralinSdk.SdkLog(Log.DEBUG, Tag, "Try to reconnect from error:" + status);

                                try {
                                    start(mIServiceDelegate, mContext);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    resume();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }});
                    }
                    else {
                        // The bundle is told the service stopped; if the status is paused, the
                        // delegate also gets didServicePause.
                        if (mIBundle != null) {
                            try {
                                mIBundle.onServiceStopped(mDevice, getType(), mHandler);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        if (mServiceStatus.compare(SERVICE_STATUS_PAUSED)) {
                            runOnUiThread(()-> {if (mIServiceDelegate != null) mIServiceDelegate.didServicePause(mDevice, getType());});
                        }
                    }

                    // Counted down on every successful disconnect, whichever branch ran above; any
                    // thread waiting on the latch is released when its count reaches zero.
                    if (mCountDownLatch != null) {
                        mCountDownLatch.countDown();
                    }
                }
                /////////////////////////////////////////////////////////////////////////////////////////
                //ERROR ON CONNECTED POINT (any failure status with disconnection: 8, 133, 34, 59...)
                /////////////////////////////////////////////////////////////////////////////////////////
                else if ((status != BluetoothGatt.GATT_SUCCESS) && (newState == BluetoothProfile.STATE_DISCONNECTED)) {
                    // Failed disconnect: the status goes to disconnected at once, and the rest
                    // runs on mHandler. The writer is restarted as above and the GATT closed. With
                    // auto reconnect, only resume is called, not start.
                    mServiceStatus.set(SERVICE_STATUS_DISCONNECTED);
                    runOnUiThread(()-> {
                        if (isWriterStarted) {
                            WelralinSdk.SdkLog(Log.DEBUG, Tag, "Multi-write command writer is started >> terminate");
                            mWriter.terminate();
                            try {
                                WelralinSdk.SdkLog(Log.DEBUG, Tag, "Before join");
                                mThreadWriter.interrupt();
                                WelralinSdk.SdkLog(Log.DEBUG, Tag, "Thread terminated");
                                mWriter = getTheWriter();
                                mThreadWriter = new Thread((mWriter));
                            } catch (Exception ignored) {}
                        }
                        else {
                            WelralinSdk.SdkLog(Log.DEBUG, Tag, "Multi-write command writer is not started");
                        }
                        mConnectedGatt.close();
                        if (mAutoReconnect) {
                            WelralinSdk.SdkLog(Log.DEBUG, Tag, "Try to reconnect from error:" + status);
                            try {
                                resume();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }});
                }
                /////////////////////////////////////////////////////////////////////////////////////////
                //ERROR 133 ON CONNECTED POINT
                /////////////////////////////////////////////////////////////////////////////////////////
                else if ((status == 133) && (newState == BluetoothProfile.STATE_CONNECTED) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) {
                    // Below API 21, status 133 with a connected state is handled the same way as a
                    // failed disconnect: writer restart, GATT closed, optional resume.
                    mServiceStatus.set(SERVICE_STATUS_DISCONNECTED);
                    runOnUiThread(()-> {
                        if (isWriterStarted) {
                            WelralinSdk.SdkLog(Log.DEBUG, Tag, "Multi-write command writer is started >> terminate");
                            mWriter.terminate();
                            try {
                                WelralinSdk.SdkLog(Log.DEBUG, Tag, "Before join");
                                mThreadWriter.interrupt();
                                WelralinSdk.SdkLog(Log.DEBUG, Tag, "Thread terminated");
                                mWriter = getTheWriter();
                                mThreadWriter = new Thread((mWriter));
                            } catch (Exception ignored) {}
                        }

                        mConnectedGatt.close();
                        if (mAutoReconnect) {
                            WelralinSdk.SdkLog(Log.DEBUG, Tag, "Try to reconnect from error =" + status + " new status = " + newState + " API = " + Build.VERSION.SDK_INT);

                            try {
                                resume();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else if (status != BluetoothGatt.GATT_SUCCESS){
                    try {
                        // A failure status without disconnection: the exception is thrown and caught
                        // on the spot only so that it gets logged; the connection state is left
                        // unchanged.
                        throw new SAException.UnmanagedConnectionException(status, newState);
                    } catch (SAException.UnmanagedConnectionException e) {
                        e.printStackTrace();
                    }
                }

            }

            /**
             * Called when the services have been discovered, then check if the control point service
             * is present, retrieve its characteristics and enable notifications on the RX one.<br/>
             * Then, start the multi-write command writer thread.
             *
             * @param gatt Device gatt object
             * @param status operation status of the ble module
             */
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {

                WelralinSdk.SdkLog(Log.DEBUG, Tag, "SAWelralinControlPointService:onServicesDiscovered");

                // A failed discovery status does nothing at all: no callback and no state change.
                if (status == BluetoothGatt.GATT_SUCCESS) {

                    // Read before the control point checks, so it is set even when the control
                    // point service is missing.
                    mSDVersion = mConnectedGatt.getService(UUID_NORDIC_DFU_SERVICE) != null ? 5 : 3;

                    BluetoothGattService gattService = mConnectedGatt.getService(UUID_WELRALIN_CORE_CONTROL_POINT_SERVICE);

                    if (gattService != null) {
                        WelralinSdk.SdkLog(Log.INFO, Tag, "Service characteristic UUID found: " + gattService.getUuid().toString());

                        List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                        for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                            // compareTo returns 0 only for equal UUIDs, so each characteristic is
                            // matched by its exact UUID.
                            if (gattCharacteristic.getUuid().compareTo(UUID_WELRALIN_CORE_CONTROL_POINT_RX_CHARACTERISTIC) == 0) {
                                mCharacteristicRX = gattCharacteristic;
                                // Notifications are requested only when RX advertises notify. The
                                // presence check below looks only at whether both characteristics
                                // were found.
                                if ((mCharacteristicRX.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                    try {
                                        setCharacteristicNotification(mCharacteristicRX, true);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                            } else if (gattCharacteristic.getUuid().compareTo(UUID_WELRALIN_CORE_CONTROL_POINT_TX_CHARACTERISTIC) == 0) {
                                mCharacteristicTX = gattCharacteristic;
                            }
                        }

                        // Both characteristics must be present. Without them the service is not
                        // moved to connected and the writer is not started.
                        if ((mCharacteristicRX == null) || (mCharacteristicTX == null)) {
                            if (mIBundle != null) {
                                try {
                                    mIBundle.onServiceError(mDevice, getType(), SAErrors.ERROR_CHARACTERISTIC_NOT_FOUND);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            runOnUiThread(()-> {if (mIServiceDelegate != null) mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "onServicesDiscovered", SAErrors.ERROR_CHARACTERISTIC_NOT_FOUND, null);});
                        }
                        else {
                            // Only a disconnected or paused service goes on from here. In any
                            // other state the characteristics are stored, but no callback fires
                            // and the writer is not started again.
                            if ((mServiceStatus.compare(SERVICE_STATUS_DISCONNECTED)) || (mServiceStatus.compare(SERVICE_STATUS_PAUSED))) {
                                if (mIBundle != null) {
                                    try {
                                        mIBundle.onServiceStarted(mDevice, getType(), mHandler);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Captured before posting, because mServiceStatus is set to
                                // connected a few lines below, which can happen before the posted
                                // code runs. Reading it inside the lambda could turn a connect
                                // into a resume callback.
                                final boolean connecting = mServiceStatus.compare(SERVICE_STATUS_DISCONNECTED);
                                runOnUiThread(() -> {
                                    if (connecting) {
                                        WelralinSdk.SdkLog(Log.DEBUG, Tag, "Service discovered and connected");
                                        if (mIServiceDelegate != null)
                                            mIServiceDelegate.didServiceConnect(mDevice, getType());
                                    } else {
                                        if (mIServiceDelegate != null)
                                            mIServiceDelegate.didServiceResume(mDevice, getType());
                                        WelralinSdk.SdkLog(Log.DEBUG, Tag, "Service resumed");
                                    }

                                });

                                // Starts the Thread built by setOptionalWriter or by the last
                                // restart. It must be a thread that has not run yet, which is why
                                // every teardown builds a new one.
                                mThreadWriter.start();
                                WelralinSdk.SdkLog(Log.DEBUG, Tag, "THREAD is started");

                                // Connected is set last, after the writer is running.
                                // deleteOptionalWriter checks for this value.
                                mServiceStatus.set(SERVICE_STATUS_CONNECTED);
                            }
                        }
                    }
                    else {
                        // A missing control point service leaves the status unchanged and reports
                        // ERROR_SERVICE_NOT_FOUND to both the bundle and the delegate.
                        WelralinSdk.SdkLog(Log.INFO, Tag, "Service not found for UUID: " + UUID_WELRALIN_CORE_CONTROL_POINT_SERVICE.toString());
                        if (mIBundle != null) {
                            try {
                                mIBundle.onServiceError(mDevice,getType(), SAErrors.ERROR_SERVICE_NOT_FOUND);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        runOnUiThread(()-> {if (mIServiceDelegate != null) mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "onServicesDiscovered", SAErrors.ERROR_SERVICE_NOT_FOUND, null);});
                    }

                    // mThreadStart runs only on the first initialization, and only after the
                    // service reached connected above.
                    if ((firstInitialization) && mServiceStatus.compare(SERVICE_STATUS_CONNECTED)) {
                        mThreadStart.start();
                    }
                }
            }

            /**
             * Write control point callback.
             * Forwards the write confirmation to all the subscribed command objects.
             */
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                WelralinSdk.SdkLog(Log.INFO, Tag, "onCharacteristicWrite: " + ToHexString(characteristic.getValue()));

                // Every registered command receives each write confirmation together with its
                // status; the loop holds the subscribers lock throughout.
                synchronized (subscribers) {
                    for (SACommand command : subscribers) {
                        command.setCharacteristic(new WelralinGattCharacteristic(characteristic, status));
                    }
                }
            }

            /**
             * Called when a new value has been received by the control point.<br/>
             * The new value is then passed to the command object by calling {@link SACommand#setCharacteristic(WelralinGattCharacteristic)}.
             */
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                WelralinSdk.SdkLog(Log.INFO, Tag, "onCharacteristicChanged: " + ToHexString(characteristic.getValue()));

                synchronized (subscribers) {
                    for (SACommand command : subscribers) {
                        // Notifications carry no status. Each registered command receives every
                        // notification, whichever command triggered it.
                        command.setCharacteristic(new WelralinGattCharacteristic(characteristic));
                    }
                }
            }

            // Descriptor write results, including the one from enabling notifications, are
            // ignored.
            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {}

        };
    }
}
